/*
 * Hosts two switchable lists, group chats and contacts, in a view flipper toggled by two buttons,
 * and routes buddy-list events into refreshes of those lists and into banner toasts. The hosting
 * TabHostActivity drives the calls in order. onCreateUI inflates the layout and wires the buttons.
 * onCreate then finds the two child views, marks them dirty and restores their saved state. The
 * first onDisplay registers five listeners with the session's event manager, and onDestroy removes
 * them and saves each list's state. A long press records the chosen buddy or group in fields that
 * onContextItemSelected later reads to open dialogs, start activities or sign a service in or out.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.events.PreferenceEvent;
import com.garrobex.mobile.aim.events.ServiceEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.ui.data.GroupProxy;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.text.MessageFormat;
import java.util.HashMap;

public class FriendsTab extends LinearLayout implements ViewPagerViewContract
{
	/**
	 * Callbacks the two child list views receive through setFilterFieldEventListener in
	 * createFriendsView.
	 */
	interface FilterFieldEventListener
	{
		public void listenerAction();

		public void onFocusChange(View v, boolean hasFocus);

		public boolean onTouch(View v, MotionEvent event);
	}

	/**
	 * Key for the Globals temp state that onCreateUI reads to choose the list shown first; a
	 * lookup result of -1 falls back to contacts.
	 */
	public static final String SELECTION_PARAM = "aol.client.aim.friendstab.selection";
	public static final String extrasStateParcelable = "aol.client.aim.friendstab.liststate";
	public static final String extratSearchState = "aol.client.aim.friendstab.searchtext";
	protected static final int SUCCESS = 200;
	/**
	 * Child indices inside the view flipper. They must match the order of the flipper's children
	 * in the inflated layout, because setSelectedView passes them straight to setDisplayedChild
	 * and refreshView uses the same value to pick the view.
	 */
	private static final int GROUPCHATS_VIEW_INDEX = 0;
	private static final int CONTACTS_VIEW_INDEX = 1;
	private GroupChatsView mGroupChatsView;
	private ContactsView mContactsView;
	private MyViewFlipper mViewFlipper;
	private TabHostActivity mTabHostActivity;
	private Button mContactsButton;
	private Button mGroupChatsButton;
	private Session mSession;
	private EventManager mEventManager;
	/**
	 * Set by the first onDisplay so the five event listeners are registered at most once per
	 * instance.
	 */
	private boolean mInitialized;
	private BuddyListManager mBuddyListManager;

	// banner messages
	private static String BLOCKED;
	private static String UNBLOCKED;
	private static String EDITED;
	private static String ADDED;
	private static String IM_PRIVACY_UPDATED;
	private static String SAVED;
	private static String REMOVED;

	private EventListener<UserEvent> mUserEventListener;
	private EventListener<PermitDenyEvent> mPermitDenyEventListener;
	private EventListener<BuddyListEvent> mBuddyListEventListener;
	private EventListener<ServiceEvent> mServiceEventListener;
	private EventListener<PreferenceEvent> mPreferenceEventListener;
	/**
	 * Written by onCreateContextMenu and read later by onContextItemSelected. Neither is cleared
	 * between menus; which menu gets built depends on buddyPos and groupPos, not on these fields.
	 */
	private UserProxy mSelectedBuddy;
	private GroupProxy mSelectedGroup;

	/**
	 * The single instance shared by both child views. Every callback does nothing, and onTouch
	 * returns false.
	 */
	private FilterFieldEventListener mFilterFieldEventListener = new FilterFieldEventListener()
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{

		}

		@Override
		public void listenerAction()
		{

		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return false;
		}

	};

	public FriendsTab(Context context)
	{
		super(context);
		init(context);
	}

	public FriendsTab(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * The context must be the hosting TabHostActivity; any other Context makes this cast throw
	 * ClassCastException during construction.
	 */
	private void init(Context context)
	{
		mTabHostActivity = (TabHostActivity) context;
	}

	/**
	 * Must run after onCreateUI, because createFriendsView looks the child views up in the layout
	 * that onCreateUI inflates. The lists are marked dirty with expansion before each view
	 * restores its saved state.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		createFriendsView(savedInstanceState);
		onBuddyListDirty(true);
		restorePreviousState();
	}

	public void onCreateUI(Bundle savedBundle)
	{

		// Inflates into this layout itself, so the views found below exist only after this call.
		LayoutInflater inflater = (LayoutInflater) mTabHostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.buddylistview, this);
		createResourceStrings();
		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mBuddyListManager = Globals.getSession().getBuddyListManager();

		mViewFlipper = (MyViewFlipper) findViewById(R.id.friendsview_flipper);

		mContactsButton = (Button) findViewById(R.id.btn_contacts);
		// Both buttons get 20sp when the larger-font flag is set and 16sp otherwise; setTextSizes
		// repeats the same choice when the flag changes.
		mContactsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont? 20: 16);
		mContactsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setSelectedView(CONTACTS_VIEW_INDEX);
			}

		});

		mGroupChatsButton = (Button) findViewById(R.id.btn_group_chats);
		mGroupChatsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, !Globals.sUseLargerFont? 16: 20);
		mGroupChatsButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				setSelectedView(GROUPCHATS_VIEW_INDEX);

			}
		});

		// Runs after both buttons exist, because setSelectedView marks one of them selected. The
		// child views are still null at this point, so refreshView does nothing until onCreate has
		// set them.
		int tab = Globals.getTempStateInt(SELECTION_PARAM);
		if (tab == -1)
		{
			tab = CONTACTS_VIEW_INDEX;
		}
		setSelectedView(tab);

	}

	/**
	 * Both child views get the same saved bundle and the same no-op filter listener.
	 */
	private void createFriendsView(Bundle savedInstanceState)
	{
		mGroupChatsView = (GroupChatsView) findViewById(R.id.groupchats_view);
		mContactsView = (ContactsView) findViewById(R.id.contacts_view);

		mGroupChatsView.onCreate(savedInstanceState);
		mContactsView.onCreate(savedInstanceState);

		mGroupChatsView.setFilterFieldEventListener(mFilterFieldEventListener);
		mContactsView.setFilterFieldEventListener(mFilterFieldEventListener);
	}

	/**
	 * The buttons' selected state is the only record of which list is shown; onDisplay,
	 * onCreateContextMenu and onViewAway all decide by mGroupChatsButton.isSelected(). Example: a
	 * selection of 1 selects the contacts button, flips to child 1 and calls onDisplay on the
	 * contacts view.
	 */
	private void setSelectedView(int selection)
	{
		mGroupChatsButton.setSelected(selection == GROUPCHATS_VIEW_INDEX);
		mContactsButton.setSelected(selection == CONTACTS_VIEW_INDEX);
		if (mViewFlipper != null)
		{
			mViewFlipper.setDisplayedChild(selection);
		}
		refreshView(selection);
	}

	/**
	 * Called after the larger-font flag changes: updates the two buttons, then tells each child
	 * view to re-apply its own sizes.
	 */
	public void notifyFontSizeChanged()
	{
		setTextSizes();
		if (mContactsView != null)
		{
			mContactsView.setTextSizes(true);
		}
		if (mGroupChatsView != null)
		{
			mGroupChatsView.setTextSizes(true);
		}
	}

	private void setTextSizes()
	{
		mGroupChatsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 20 : 16);
		mContactsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, !Globals.sUseLargerFont ? 16 : 20);
	}

	/**
	 * Only the list at the given index gets onDisplay; any other index reaches default and does
	 * nothing.
	 */
	private void refreshView(int idx)
	{
		switch (idx)
		{
		case GROUPCHATS_VIEW_INDEX:
			if (mGroupChatsView != null)
			{
				mGroupChatsView.onDisplay();
			}
			break;
		case CONTACTS_VIEW_INDEX:
			if (mContactsView != null)
			{
				mContactsView.onDisplay();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Unlike refreshView, this refreshes both lists whichever one is shown.
	 */
	private void refreshBuddyList()
	{
		if (mGroupChatsView != null)
		{
			mGroupChatsView.refresh();
		}
		if (mContactsView != null)
		{
			mContactsView.refresh();
		}
	}

	protected void saveBuddyListState()
	{
		if (mGroupChatsView != null)
		{
			mGroupChatsView.saveBuddyListState();
		}
		if (mContactsView != null)
		{
			mContactsView.saveBuddyListState();
		}
	}

	private void restorePreviousState()
	{
		if (mGroupChatsView != null)
		{
			mGroupChatsView.restorePreviousState();
		}
		if (mContactsView != null)
		{
			mContactsView.restorePreviousState();
		}
	}

	@Override
	public void onViewDisplayed()
	{
		MetricsApplication.pageview("Friends Tab (PV)");
		onDisplay();
	}

	/**
	 * Refreshes the current list first. The event listeners are created only on the first display,
	 * so events that arrive before then never reach this tab.
	 */
	public void onDisplay()
	{
		refreshView(mGroupChatsButton.isSelected() ? GROUPCHATS_VIEW_INDEX : CONTACTS_VIEW_INDEX);

		if (mInitialized == false)
		{
			createListeners();
			mInitialized = true;
		}

    }

	/**
	 * expandList goes only to the contacts view; the group chats view is marked dirty without it.
	 */
	public void onBuddyListDirty(boolean expandList)
	{
		if (mGroupChatsView != null)
		{
			mGroupChatsView.onBuddyListDirty();
		}
		if (mContactsView != null)
		{
			mContactsView.onBuddyListDirty(expandList);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		doPageView();
	}

	private void doPageView()
	{
	}

	/**
	 * Removes the same listener objects that createListeners registered, then saves each list's
	 * state.
	 */
	protected void onDestroy()
	{
		if (mEventManager != null)
		{
			mEventManager.removeEventListener(mPreferenceEventListener);
			mEventManager.removeEventListener(mBuddyListEventListener);
			mEventManager.removeEventListener(mUserEventListener);
			mEventManager.removeEventListener(mPermitDenyEventListener);
			mEventManager.removeEventListener(mServiceEventListener);
		}

		saveBuddyListState();
	}

	/**
	 * buddyPos and groupPos start at -1, meaning nothing was picked. Whichever becomes
	 * non-negative chooses the menu built at the end, and a buddy wins over a group.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		int buddyPos = -1;
		int groupPos = -1;

		// The source list is taken from the button state, and menuInfo is cast to the info type
		// that list produces.
		int idx = mGroupChatsButton.isSelected() ? GROUPCHATS_VIEW_INDEX : CONTACTS_VIEW_INDEX;
		AdapterView.AdapterContextMenuInfo buddyContextMenuInfo;

		switch (idx)
		{
		case GROUPCHATS_VIEW_INDEX:
			if (mGroupChatsView != null)
			{
				try
				{
					// A failed cast is logged and the method returns without adding menu items.
					buddyContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				}
				catch (Exception e)
				{
					Log.e("AIM", "create context menu failed", e);
					return;
				}

				GroupChatsListAdapter groupChatListAdapter = mGroupChatsView.getAdapter();
				buddyPos = buddyContextMenuInfo.position;
				UserProxy user = (UserProxy) groupChatListAdapter.getItem(buddyPos);
				mSelectedBuddy = user;
			}
			break;
		case CONTACTS_VIEW_INDEX:
			// Without custom groups the contacts list is flat, so the menu position indexes the
			// flat adapter directly.
			if (mContactsView == null || !mContactsView.isShowCustomGroups())
			{
				try
				{
					buddyContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				}
				catch (Exception e)
				{
					Log.e("AIM", "create context menu failed", e);
					return;
				}

				FlatContactsListAdapter flatContactsListAdapter = mContactsView.getFlatContactsListAdapter();
				if (flatContactsListAdapter != null)
				{
					buddyPos = buddyContextMenuInfo.position;
					mSelectedBuddy = (UserProxy) flatContactsListAdapter.getItem(buddyPos);
				}
				break;
			}
			else
			{
				ExpandableListView.ExpandableListContextMenuInfo groupContextMenuInfo;
				try
				{
					groupContextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
				}
				catch (Exception e)
				{
					Log.e("AIM", "create context menu failed", e);
					return;
				}

				BuddyListAdapter contactsListAdapter = mContactsView.getContactsListAdapter();
				if (contactsListAdapter != null)
				{
					// In the grouped list the pressed row is encoded in packedPosition. A group
					// header yields only groupPos, while a child row yields both positions and the
					// buddy; in both cases the group at groupPos is stored. Example: a press on
					// the third child of the second group gives groupPos 1 and buddyPos 2, so the
					// buddy menu is built.
					int type = ExpandableListView.getPackedPositionType(groupContextMenuInfo.packedPosition);

					if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
					{
						groupPos = ExpandableListView.getPackedPositionGroup(groupContextMenuInfo.packedPosition);
					}
					else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
					{
						UserProxy tempuser;
						buddyPos = ExpandableListView.getPackedPositionChild(groupContextMenuInfo.packedPosition);
						groupPos = ExpandableListView.getPackedPositionGroup(groupContextMenuInfo.packedPosition);
						tempuser = contactsListAdapter.getChild(groupPos, buddyPos);
						mSelectedBuddy = tempuser;
					}
					GroupProxy group = (GroupProxy) contactsListAdapter.getGroup(groupPos);
					mSelectedGroup = group;
				}
				break;
			}
		}

		// The buddy menu follows the buddy's network: Facebook is checked first, then Google, and
		// anything else gets the regular menu.
		if (buddyPos >= 0)
		{
			if (mSelectedBuddy != null)
			{
				if (mSelectedBuddy.isFacebook())
				{
					createFacebookBuddyContextMenu(menu, mSelectedBuddy);
				}
				else if (mSelectedBuddy.isGoogle())
				{
					createGoogleBuddyContextMenu(menu, mSelectedBuddy);
				}
				else
				{
					createAimBuddyContextMenu(menu, mSelectedBuddy);
				}
			}
		}
		else if ((groupPos >= 0) && (mSelectedGroup != null))
		{
			menu.setHeaderTitle(mSelectedGroup.getLabel());
			// Items already in the menu are cleared before the group menu is inflated into it.
			menu.clear();
			if (mSelectedGroup.isFacebook())
			{
				createFacebookBuddyGroup(menu);
			}
			else if (mSelectedGroup.isGoogle())
			{
				createGoogleBuddyGroup(menu);
			}
			else
			{
				createAimBuddyGroup(menu);
			}
		}
	}

	private void createFacebookBuddyGroup(ContextMenu menu)
	{

		mTabHostActivity.getMenuInflater().inflate(R.menu.buddy_list_tab_facebook_group_context_menu, menu);
		// Only one of the sign-in and sign-out items survives, chosen by whether the facebook
		// service is currently online.
		boolean isFBOnline = mSession.getServiceManager().getService().isServiceOnline("facebook");
		if (isFBOnline)
		{
			menu.removeItem(R.id.menu_sign_in_facebook_chat);
		}
		else
		{
			menu.removeItem(R.id.menu_sign_out_facebook_chat);
		}

	}

	private void createGoogleBuddyGroup(ContextMenu menu)
	{

		mTabHostActivity.getMenuInflater().inflate(R.menu.buddy_list_tab_google_group_context_menu, menu);
		boolean isOnline = mSession.getServiceManager().getService().isServiceOnline("google");
		if (isOnline)
		{
			menu.removeItem(R.id.menu_sign_in_google_chat);
		}
		else
		{
			menu.removeItem(R.id.menu_sign_out_google_chat);
		}

	}

	private void createAimBuddyGroup(ContextMenu menu)
	{
		mTabHostActivity.getMenuInflater().inflate(R.menu.buddy_list_tab_group_context_menu, menu);
		String groupname = mSelectedGroup.getLabel();
		// The groups labelled "Recent Contacts" and "Offline" lose the delete, edit and
		// add-contact items; every other group keeps the full group menu.
		if (groupname.equals("Recent Contacts") || groupname.equals("Offline"))
		{
			menu.removeItem(R.id.menu_group_delete);
			menu.removeItem(R.id.menu_group_edit);
			menu.removeItem(R.id.menu_group_add_contact);
		}

	}

	private void createFacebookBuddyContextMenu(ContextMenu menu, UserProxy temp)
	{

		menu.setHeaderTitle(temp.getUser().getLabel());
		menu.clear();
		mTabHostActivity.getMenuInflater().inflate(R.menu.buddy_list_tab_facebook_buddy_context_menu, menu);
	}

	private void createGoogleBuddyContextMenu(ContextMenu menu, UserProxy temp)
	{

		menu.setHeaderTitle(temp.getUser().getLabel());
		menu.clear();
		mTabHostActivity.getMenuInflater().inflate(R.menu.buddy_list_tab_google_buddy_context_menu, menu);
	}

	private void createAimBuddyContextMenu(ContextMenu menu, UserProxy temp)
	{
		menu.setHeaderTitle(temp.getUser().getLabel());
		menu.clear();
		MenuInflater inflater = mTabHostActivity.getMenuInflater();
		// Buddies that report isIMServ get their own menu. Others get the blocked or normal buddy
		// menu, depending on the user's blocked flag.
		if (temp.isIMServ())
		{
			inflater.inflate(R.menu.buddy_list_tab_picnic_context_menu, menu);
		}
		else
		{
			inflater.inflate(mSelectedBuddy.getUser().isBlocked() ? R.menu.buddy_list_tab_buddy_context_menu_blocked : R.menu.buddy_list_tab_buddy_context_menu, menu);
		}
	}

	/**
	 * Acts on the buddy or group stored by the last onCreateContextMenu, and returns false for
	 * every id.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		String uniqueId;
		switch (id)
		{

		case R.id.menu_delete:
			Dialogs.showAndStyleAlertDialog(Dialogs.createDeleteBuddyDialog(mTabHostActivity, mSelectedBuddy, false));
			break;

		case R.id.menu_startchat:
			// Opens the conversation only when a buddy is selected and has a non-empty unique id;
			// that id is passed as the intent extra.
			if (mSelectedBuddy != null && !StringUtil.isNullOrEmpty(mSelectedBuddy.getUniqueId()))
			{
				uniqueId = mSelectedBuddy.getUniqueId();
				Intent conversationIntent = new Intent(mTabHostActivity, ConversationActivity.class);
				conversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", uniqueId);
				MetricsApplication.pageview("Conversation History View (PV)");

				mTabHostActivity.startActivity(conversationIntent);

			}
			break;

		case R.id.menu_sendtx:
			Dialogs.showAndStyleAlertDialog(Dialogs.createSendTextDialog(mTabHostActivity));
			break;

		case R.id.menu_view_buddy_details:
			if (mSelectedBuddy != null && !StringUtil.isNullOrEmpty(mSelectedBuddy.getUniqueId()))
			{
				uniqueId = mSelectedBuddy.getUniqueId();
				Intent buddyDetailsIntent = new Intent(mTabHostActivity, BuddyDetailsActivity.class);
				buddyDetailsIntent.putExtra("buddyDetailsActivityUniqueId", uniqueId);
				buddyDetailsIntent.putExtra("buddyDetailsActivityCallingActivity", "friendstab.class");
				mTabHostActivity.startActivity(buddyDetailsIntent);

			}
			break;

		case R.id.menu_edit:
			Dialogs.showAndStyleAlertDialog(Dialogs.createEditBuddyDialog(mTabHostActivity, mSelectedBuddy));
			break;

		case R.id.menu_block:
			Dialogs.showAndStyleAlertDialog(Dialogs.createBlockBuddyDialog(mTabHostActivity, mSelectedBuddy.getUser()));
			break;

		case R.id.menu_unblock:
			Dialogs.showAndStyleAlertDialog(Dialogs.createUnblockBuddyDialog(mTabHostActivity, mSelectedBuddy.getUser()));
			break;
		case R.id.menu_profile:
			viewfacebookProfile();
			break;

		case R.id.menu_sign_out_facebook_chat:
			mSession.getServiceManager().logout("facebook");
			break;
		case R.id.menu_sign_in_facebook_chat:
			mSession.getServiceManager().login("facebook");
			break;

		case R.id.menu_sign_out_google_chat:
			mSession.getServiceManager().logout("google");
			break;
		case R.id.menu_sign_in_google_chat:
			mSession.getServiceManager().login("google");
			break;

		case R.id.menu_group_add_contact:
			// The add-buddy dialog gets the selected group's label, or null when no group is
			// stored, plus this menu id.
			String groupName = null;
			if (mSelectedGroup != null)
			{
				groupName = mSelectedGroup.getLabel();
			}
			Dialogs.showAndStyleAlertDialog(Dialogs.createAddBuddyDialog(mTabHostActivity, null, groupName, id));
			break;

		case R.id.menu_group_add:
			Dialogs.showAndStyleAlertDialog(Dialogs.createAddGroupDialog(mTabHostActivity));
			break;

		case R.id.menu_group_edit:
			Dialogs.showAndStyleAlertDialog(Dialogs.createEditGroupDialog(mTabHostActivity, mSelectedGroup.getLabel()));
			break;

		case R.id.menu_group_delete:
			Dialogs.showAndStyleAlertDialog(Dialogs.createDeleteGroupDialog(mTabHostActivity, mSelectedGroup.getLabel()));
			break;
		}
		return false;
	}

	private void viewfacebookProfile()
	{

		AIMUtils.openFacebookProfile(mTabHostActivity, mSelectedBuddy, mSession);
	}

	/**
	 * Rebuilt on every call: the menu is cleared, then one of three menus is inflated. That is the
	 * group chats menu while that list is shown, the full menu when contacts use custom groups,
	 * and the no-add-group variant otherwise.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		MenuInflater inflater = mTabHostActivity.getMenuInflater();
		if (mGroupChatsView != null && mGroupChatsView.isShown())
		{
			inflater.inflate(R.menu.friends_tab_menu_groups, menu);
		}
		else if (mContactsView != null && mContactsView.isShowCustomGroups())
		{
			inflater.inflate(R.menu.friends_tab_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.friends_tab_menu_no_add_group, menu);
		}
		MenuItem presenceItem = menu.findItem(R.id.menu_presence);

		// The presence item's title is used as a MessageFormat pattern with the presence string as
		// argument {0}; a title "Status: {0}" with presence "Away" becomes "Status: Away".
		String title = (String) presenceItem.getTitle();
		presenceItem.setTitle(MessageFormat.format(title, mTabHostActivity.getPresenceStateString()));

		// The network indicator shows only when the session is not both connected and online; in
		// that case it also gets the no-internet icon and title.
		MenuItem networkItem = menu.findItem(R.id.network_indicator);
		if (Globals.getSession().isConnected() && Globals.getSession().isOnline())
		{
			networkItem.setVisible(false);
		}
		else
		{
			networkItem.setVisible(true);
			networkItem.setIcon(getResources().getDrawable(R.drawable.no_internet));
			networkItem.setTitle("Aim is not connected to internet");
		}

		return true;
	}

	/**
	 * Returns true only for the three items that set handled; menu_presence shows the presence
	 * dialog but still returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId())
		{
		case R.id.menu_presence:
			mTabHostActivity.showPresenceDialog();
			break;

		case R.id.blmenu_startchat:
			if (mTabHostActivity != null)
			{
				intent = new Intent(mTabHostActivity, ChatSetupActivity.class);
				mTabHostActivity.startActivity(intent);
			}
			handled = true;
			break;

		case R.id.blmenu_addbuddy:
			Dialogs.showAndStyleAlertDialog(Dialogs.createAddBuddyDialog(mTabHostActivity, null, null));
			handled = true;
			break;

		case R.id.blmenu_addgroup:
			Dialogs.showAndStyleAlertDialog(Dialogs.createAddGroupDialog(mTabHostActivity));
			handled = true;
			break;

		}
		return handled;
    }

	public void resultDialog(String msg, Drawable icon)
	{
		Dialogs.showImageToast(mTabHostActivity, msg, icon, 1);
	}

	public void resultTxtDialog(String msg)
	{
		Toast.makeText(mTabHostActivity, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each of the five listeners returns false from onEvent. They are created together once, from
	 * onDisplay, and onDestroy removes all five.
	 */
	private void createListeners()
	{
		mUserEventListener = new EventListener<UserEvent>()
		{
			public boolean onEvent(UserEvent event)
			{

				onUserEvent();
				return false;

			}
		};
		mEventManager.addEventListener(mUserEventListener);

		mPermitDenyEventListener = new EventListener<PermitDenyEvent>()
		{

			public boolean onEvent(PermitDenyEvent event)
			{
				onPermitDenyEvent(event);
				return false;
			}
		};
		mEventManager.addEventListener(mPermitDenyEventListener);

		mBuddyListEventListener = new EventListener<BuddyListEvent>()
		{
			public boolean onEvent(BuddyListEvent event)
			{

				// An event carrying a whole buddy list only refreshes both views. Other buddy-list
				// events go to onBuddyListEvent for banners and dirty marking.
				if (event.getBuddyList() != null)
				{
					refreshBuddyList();
				}
				else
				{
					onBuddyListEvent(event);
				}
				return false;
			}

		};
		mEventManager.addEventListener(mBuddyListEventListener);

		mServiceEventListener = new EventListener<ServiceEvent>()
		{
			@Override
			public boolean onEvent(ServiceEvent event)
			{

				if (event.getType().equals("servicePromoUpdated"))
				{
				}
				return false;
			}
		};
		mEventManager.addEventListener(mServiceEventListener);

		mPreferenceEventListener = new EventListener<PreferenceEvent>()
		{
			@Override
			public boolean onEvent(PreferenceEvent event)
			{
				if (event.getType().equals("preferencesUpdated"))
				{
					HashMap<String, Integer> updatedPrefsList = event.getUpdatedPreferences();
					if (updatedPrefsList != null)
					{
						// Only changes to showGroups or showOfflineGrp re-sort the pseudo groups
						// and mark the lists dirty with expansion; other updated keys are ignored.
						if (updatedPrefsList.containsKey("showGroups") || updatedPrefsList.containsKey("showOfflineGrp"))
						{
							BuddyListProxy buddyListProxy = mBuddyListManager.getBuddyList();

							if (buddyListProxy != null)
							{
								buddyListProxy.updateSortByPseudoGroups();

								onBuddyListDirty(true);
							}
						}
					}
				}

				return false;
			}
		};

		mEventManager.addEventListener(mPreferenceEventListener);

	}

	/**
	 * Maps the combined service's state to a promo id. "online" gives "added". "signingIn" or
	 * "associated" gives "added" when the buddy list already has a user of that service and
	 * "adding" when it has none. "unableToConnect" or "notAuthorized" gives "reauth", and any
	 * other state gives "signup". Example: "associated" with 0 users returns "adding".
	 */
	public String determineFacebookPromoIdFromServiceConfigs()
	{
		String promoId;
		String state = mSession.getServiceManager().getService().getServiceState("combinedService");
		if (state.equals("online"))
		{
			promoId = "added";
		}
		else if (state.equals("signingIn") || state.equals("associated"))
		{
			int numFBUsers = mBuddyListManager.getBuddyList().getUsersCountByService("combinedService");
			if (numFBUsers > 0)
			{
				promoId = "added";
			}
			else
			{
				promoId = "adding";
			}
		}
		else if (state.equals("unableToConnect") || state.equals("notAuthorized"))
		{
			promoId = "reauth";
		}
		else
		{
			promoId = "signup";
		}
		return promoId;
	}

	/**
	 * Shows banners for block, unblock and privacy results; any other permit/deny type only marks
	 * the lists dirty.
	 */
	private void onPermitDenyEvent(PermitDenyEvent event)
	{
		// only handled while the buddy list tab is selected
		if (mTabHostActivity.getSelectedTab() == TabHostActivity.FRIENDS_TAB_INDEX)
		{
			if (event != null)
			{
				String type = event.getType();
				if (type.equals("buddyBlockedResult"))
				{
					// The blocked banner uses the raw screen name from the event, and the block
					// dialog is removed afterwards.
					resultDialog(MessageFormat.format(BLOCKED, event.getSN()), null);
					mTabHostActivity.removeDialog(AimActivity.BLOCK_BUDDY_DIALOG);
				}
				else if (type.equals("buddyUnblockedResult"))
				{
					// The unblock banner appears only while the user is still in the buddy list,
					// because its label is read from there. Otherwise nothing happens, not even
					// the dirty marking.
					if ((mBuddyListManager != null) && (mBuddyListManager.getUser(event.getSN()) != null))
					{
						User temp = mBuddyListManager.getUser(event.getSN()).getUser();
						resultDialog(MessageFormat.format(UNBLOCKED, temp.getLabel()), null);
						mTabHostActivity.removeDialog(AimActivity.UNBLOCK_BUDDY_DIALOG);
						onBuddyListDirty(true);
					}
				}
				else if (type.equals("privacyUpdateResult"))
				{
					resultTxtDialog(IM_PRIVACY_UPDATED);
				}
				else
				{
					onBuddyListDirty(true);
				}
			}

		}
	}

	/**
	 * Events without a buddy list are dispatched on their type string; only the listed result
	 * types produce a banner, and other types are ignored.
	 */
	private void onBuddyListEvent(BuddyListEvent event)
	{
		// only handled while the buddy list tab is selected
		if (mTabHostActivity.getSelectedTab() == 1)
		{
			if (event != null)
			{
				if (event.getBuddyList() != null)
				{
					onBuddyListDirty(true);
				}
				else if (event.getType().equals("buddylistDataReady"))
				{
					refreshBuddyList();
				}

				else
				{
					User user = event.getBuddy();
					Group group = event.getGroup();
					String buddy;
					if (event.getType().equals("buddyRemoved"))
					{
						buddy = user.getLabel();
						resultTxtDialog(MessageFormat.format(REMOVED, buddy));
					}

					else if (event.getType().equals("buddyAddResult"))
					{
						// A status code other than 200, the value of SUCCESS, shows the
						// unable-to-add text with the buddy's label; a 200 shows the saved banner.
						if (event.getStatusCode() != 200)
						{

							buddy = event.getBuddy().getLabel();
							resultTxtDialog(MessageFormat.format(getResources().getString(R.string.UNABLE_TO_ADD_BUDDY), buddy));
						}
						else
						{
							buddy = user.getLabel();
							resultTxtDialog(MessageFormat.format(SAVED, buddy));
						}

					}

					else if (event.getType().equals("buddyEditResult"))
					{
						// The saved banner prefers the label now held in the buddy list for that
						// unique id, and falls back to the label carried by the event.
						String sn = user.getUniqueId();
						UserProxy userProxy = mBuddyListManager.getUser(sn);
						String updatedBuddyName = userProxy != null ? userProxy.getUser().getLabel() : user.getLabel();
						resultTxtDialog(MessageFormat.format(SAVED, updatedBuddyName));
					}

					else if (event.getType().equals("groupRenameResult"))
					{
						resultTxtDialog(MessageFormat.format(EDITED, group.getLabel()));
					}

					else if (event.getType().equals("groupAddResult"))
					{
						resultTxtDialog(MessageFormat.format(ADDED, group.getLabel()));
					}

					else if (event.getType().equals("groupRemoveResult"))
					{
						resultTxtDialog(MessageFormat.format(REMOVED, group.getLabel()));
					}
				}
			}
		}
	}

	/**
	 * Called from onCreateUI. The banner patterns are static, so they are shared by every instance
	 * and stay null until this runs; that is why it must precede any listener firing.
	 */
	private void createResourceStrings()
	{
		EDITED = Globals.sRes.getString(R.string.edited);
		ADDED = Globals.sRes.getString(R.string.added);
		SAVED = Globals.sRes.getString(R.string.saved);
		REMOVED = Globals.sRes.getString(R.string.removed);
		BLOCKED = Globals.sRes.getString(R.string.blocked);
		UNBLOCKED = Globals.sRes.getString(R.string.unblocked);
		IM_PRIVACY_UPDATED = Globals.sRes.getString(R.string.im_privacy_updated);

	}

	/**
	 * A user change refreshes both lists and marks them dirty without expanding the contacts list.
	 */
	private void onUserEvent()
	{
		refreshBuddyList();
		onBuddyListDirty(false);
	}

	/**
	 * Only the list currently marked selected by the buttons is told to hide.
	 */
	@Override
	public void onViewAway()
	{
		if (mGroupChatsButton.isSelected())
		{
			if (mGroupChatsView != null)
			{
				mGroupChatsView.onHide();
			}
		}
		else
		{
			// Contacts
			if (mContactsView != null)
			{
				mContactsView.onHide();
			}
		}
	}

};
