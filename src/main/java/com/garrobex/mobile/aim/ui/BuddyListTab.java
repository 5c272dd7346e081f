/*
 * Shows the buddy list as a filterable expandable list in a tab of the main activity, with a promo
 * banner above it. onCreate inflates the layout, reads the session's managers from Globals,
 * registers four event listeners and builds the list view; it must run before any other method.
 * Long-pressing a row records the selected buddy and group, which later context-menu actions and
 * dialog builders read. Server results arrive as events and become toasts or list refreshes.
 * onDestroy removes the listeners and saves the filter text and list state into Globals temp
 * state, which the next onCreate restores.
 */
package com.garrobex.mobile.aim.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.Session2;
import com.garrobex.mobile.aim.ui.data.GroupProxy;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.data.Group;
import com.garrobex.mobile.data.Service;
import com.garrobex.mobile.data.ServicePromo;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.events.PermitDenyEvent;
import com.garrobex.mobile.events.ServiceEvent;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.ServiceManager;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class BuddyListTab extends LinearLayout {

	/**
	 * Globals temp-state key for the list view's saved instance state; it is written by
	 * saveBuddyListState and read back by restorePreviousState.
	 */
	public static final String extrasStateParcelable = "aol.client.aim.buddylisttab.liststate";
	/**
	 * Globals temp-state key for the filter field's text; it uses the same save and restore path
	 * as the list state.
	 */
	public static final String extratSearchState = "aol.client.aim.buddylisttab.searchtext";
	
	private EditText mFilterField;
	private ExpandableListView mBuddyListView;
	private BuddyListAdapter mAdapter;
	private BuddyListManager mBuddyListManager;
	/**
	 * Buddy from the last long-pressed child row, set in onCreateContextMenu and read by the
	 * context actions and by dialogs 10, 12, 13 and 17; a long press on a group row leaves it
	 * unchanged.
	 */
	private UserProxy mSelectedBuddy;
	/**
	 * Group of the last long-pressed row, set for both group and child rows, so buddy menus and
	 * dialogs can read the group label.
	 */
	private GroupProxy mSelectedGroup;

	private Session mSession;
	private EventManager mEventManager;
	private AimActivity mMainActivity;
	/**
	 * List handed to the adapter at creation; onDestroy empties it.
	 */
	private List<ImagePool.ImageUpdate> mActiveImageUpdates;

	/**
	 * The four listener references are kept so onDestroy can remove the same instances that
	 * createListeners registered.
	 */
	private EventListener<UserEvent> mUserEventListener;
	private EventListener<PermitDenyEvent> mPermitDenyEventListener;
	private EventListener<BuddyListEvent> mBuddyListEventListener;
	private EventListener<ServiceEvent> mServiceEventListener;

	//FACEBOOK STUFF:
	private View mHeader;

	/**
	 * Reloaded from the current service each time a promo handler runs, so it reflects the latest
	 * promo rather than a cached one.
	 */
	private ServicePromo mPromo;
	private ImageView mPromoImage;
	private ImageView mPromoCancel;
	private ImagePool mImagePool;
	private ServiceManager mServiceManager;
	
	
	// Loaded from resources in createResourceStrings()
	private static String EDITED;
	/**
	 * These are static, so every instance shares them; each onCreate reloads them, and they are
	 * used as MessageFormat patterns with one argument.
	 */
	private static String ADDED;
	private static String SAVED;
	private static String REMOVED;
	private static String BLOCKED;
	private static String UNBLOCKED;
	private static String IM_PRIVACY_UPDATED;
	/**
	 * Compared with a BuddyListEvent status code; any other code is reported as a failed add.
	 */
	protected static final int SUCCESS = 200;

	public BuddyListTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BuddyListTab(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// The cast means the view can only be created inside an AimActivity; any other context
		// throws ClassCastException.
		mMainActivity = (AimActivity) context;
	}

	/**
	 * The order matters: the layout must be inflated before createBuddyListView looks up views,
	 * the event manager must be set before createListeners, and the adapter must exist before
	 * onBuddyListDirty. restorePreviousState runs last so a saved list state can replace the full
	 * expansion done just before it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.buddylistview, this);
		mActiveImageUpdates = new ArrayList<ImagePool.ImageUpdate>();
		createResourceStrings();
		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mBuddyListManager = ((Session2) Globals.getSession2()).getBuddyListManager();
		mImagePool = mSession.getImagePool();
		mServiceManager = mSession.getServiceManager();
		createListeners();
		createBuddyListView();
		onServicePromoUpdated();
		onBuddyListDirty(true);
		restorePreviousState();
	}

	/**
	 * Each listener is removed so the event manager stops calling into this view; the state is
	 * saved last, after the listeners are gone.
	 */
	protected void onDestroy() {
		if(mEventManager != null) {
			mEventManager.removeEventListener(mBuddyListEventListener);
			mEventManager.removeEventListener(mUserEventListener);
			mEventManager.removeEventListener(mPermitDenyEventListener);
			mEventManager.removeEventListener(mServiceEventListener);
		}

		if(mImagePool != null){
			mActiveImageUpdates.clear();
		}
		saveBuddyListState();
	}
	
	/**
	 * Stores the filter text and the list's Parcelable state in Globals so a later onCreate can
	 * restore the search and the expanded or scrolled position.
	 */
	protected void saveBuddyListState(){
		String searchText = mFilterField.getText().toString();
		Globals.putTempState(extratSearchState, searchText);
		Parcelable listState = mBuddyListView.onSaveInstanceState();
		Globals.putTempState(extrasStateParcelable, (Parcelable) listState);
	}

	
	/**
	 * Decodes the long-pressed row's packed position. A group row sets only groupPos, a child row
	 * sets both, and any other type leaves both at -1, so no items are added. If the menu info is
	 * not the expandable-list kind, the cast fails, the error is logged and no menu is built.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info;
		try {
			info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		} catch (Exception e) {
			Log.e("AIM", "create context menu failed", e);
			return;
		}

		int buddyPos = -1;
		int groupPos = -1;

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			buddyPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		}

		if (groupPos >= 0) {
			mSelectedGroup = (GroupProxy) mAdapter.getGroup(groupPos);
		}

		// A child row takes priority. Its menu is chosen by the buddy's service, checked in order:
		// Facebook, then Google, then the default menu.
		if (buddyPos >= 0) {

			UserProxy temp = (UserProxy) mAdapter.getChild(groupPos, buddyPos);

			// Assigned even when the adapter returns null, so the buddy actions then see a null
			// selection.
			mSelectedBuddy = temp;

			if (temp != null) {

				if(temp.isFacebook()) {
					createFacebookBuddyContextMenu(menu, temp);
				} else if (temp.isGoogle())
				{
					createGoogleBuddyContextMenu(menu, temp);
				}else{
					createAimBuddyContextMenu(menu, temp);
				}

			}
		} else if (groupPos >= 0) {
			menu.setHeaderTitle(mSelectedGroup.getLabel());
			// Drops any items already in the menu, so only the inflated group menu shows.
			menu.clear();

			MenuInflater inflater = mMainActivity.getMenuInflater();

			if (mSelectedGroup.isFacebook()) {
				this.createFacebookBuddyGroup(menu, inflater);
			}else if (mSelectedGroup.isGoogle()) {
				this.createGoogleBuddyGroup(menu, inflater);
			}
			else {
				this.createAimBuddyGroup(menu, inflater);
			}
		}
	}

	private void createFacebookBuddyGroup(ContextMenu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.buddy_list_tab_facebook_group_context_menu, menu);
		// The inflated menu contains both sign-in and sign-out items; whichever one does not match
		// the current Facebook service state is removed. For example, when the service is online,
		// sign-in is removed.
		boolean isFBOnline = mSession.getServiceManager().getService().isServiceOnline("facebook");
	
		if(isFBOnline){
			menu.removeItem(R.id.menu_sign_in_facebook_chat);
		}
		else{
			menu.removeItem(R.id.menu_sign_out_facebook_chat);
		}
		
		
	}
	
	private void createGoogleBuddyGroup(ContextMenu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.buddy_list_tab_google_group_context_menu, menu);
		// Same pattern as the Facebook group menu, keyed on the "google" service state.
		boolean isOnline = mSession.getServiceManager().getService().isServiceOnline("google");
	
		if(isOnline){
			menu.removeItem(R.id.menu_sign_in_google_chat);
		}
		else{
			menu.removeItem(R.id.menu_sign_out_google_chat);
		}
		
		
	}
	
	private void createAimBuddyGroup(ContextMenu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.groupmenu, menu);

		String groupname = mSelectedGroup.getLabel();
		// These two group labels lose their delete and edit entries. The comparison is exact and
		// case-sensitive against the label.
		if (groupname.equals("Recent Buddies") || groupname.equals("Offline")) {
			menu.removeItem(R.id.gmenu_delete);
			menu.removeItem(R.id.gmenu_edit);
		}
	}

	private void createFacebookBuddyContextMenu(ContextMenu menu, UserProxy buddy) {
		menu.setHeaderTitle(buddy.getUser().getLabel());
		menu.clear();
		MenuInflater inflater = mMainActivity.getMenuInflater();

		inflater.inflate(R.menu.buddy_list_tab_facebook_context_menu, menu);

	}
	
	private void createGoogleBuddyContextMenu(ContextMenu menu, UserProxy buddy) {
		menu.setHeaderTitle(buddy.getUser().getLabel());
		menu.clear();
		MenuInflater inflater = mMainActivity.getMenuInflater();

		inflater.inflate(R.menu.buddy_list_tab_google_context_menu, menu);

	}
	
	
	private void createAimBuddyContextMenu(ContextMenu menu, UserProxy buddy) {
		menu.setHeaderTitle(buddy.getUser().getLabel());
		menu.clear();
		MenuInflater inflater = mMainActivity.getMenuInflater();

		// Relies on mSelectedGroup being set by the same long press. A buddy under "Recent
		// Buddies" gets the recent menu; otherwise the buddy's blocked flag picks between the
		// blocked and normal menus.
		if (mSelectedGroup.getLabel().equals("Recent Buddies")) {
			inflater.inflate(R.menu.buddy_list_recentmenu, menu);
		} else {
			boolean blocked = mSelectedBuddy.getUser().getBlocked();
			inflater.inflate(blocked?R.menu.buddy_list_tab_context_menu_blocked:R.menu.buddy_list_tab_context_menu, menu);
		}
	}

	/**
	 * Each item shows a dialog by id, starts a screen, or signs a service in or out. The dialog
	 * ids match the cases in onCreateDialog: 10 deletes a buddy, 22 sends a text, 12 blocks, 17
	 * edits a buddy, 13 unblocks, 14 adds a group, 15 edits a group and 11 deletes a group. Every
	 * path returns false.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			mMainActivity.showDialog(10);
			break;
		case R.id.menu_sendim:
			startConversationActivity();
			break;
		case R.id.menu_sendtx:
			mMainActivity.showDialog(22);
			break;
		case R.id.menu_buddyinfo:
			startBuddyInfoActivity();
			break;		
		case R.id.menu_block:
			mMainActivity.showDialog(12);
			break;
		case R.id.menu_edit:
			mMainActivity.showDialog(17);
			break;
		case R.id.menu_unblock:
			mMainActivity.showDialog(13);
			break;
		case R.id.menu_profile:
			viewfacebookProfile();
			break;
		case R.id.menu_facebook_settings:
			MenuHandler.startPreferencesScreen(mMainActivity, "FACEBOOK_SCREEN") ;
			break;
		case R.id.menu_sign_out_facebook_chat:
			mSession.getServiceManager().logout("facebook");
			break;
		case R.id.menu_sign_in_facebook_chat:
			mSession.getServiceManager().login("facebook");
			break;
		case R.id.menu_google_settings:
			MenuHandler.startPreferencesScreen(mMainActivity, "FACEBOOK_SCREEN") ;
			break;
		case R.id.menu_sign_out_google_chat:
			mSession.getServiceManager().logout("google");
			break;
		case R.id.menu_sign_in_google_chat:
			mSession.getServiceManager().login("google");
			break;
		case R.id.gmenu_add:
			mMainActivity.showDialog(14);
			break;
		case R.id.gmenu_edit:
			mMainActivity.showDialog(15);
			break;
		case R.id.gmenu_delete:
			mMainActivity.showDialog(11);
			break;
		default:
			break;
		}
		return false;
	}

	private void startBuddyInfoActivity() 
	{
		Intent i = new Intent(mMainActivity, BuddyInfoActivity.class);

		// Passes the buddy's id and the label of the group it was pressed under.
		i.putExtra("aimId", mSelectedBuddy.getUser().getAimId());
		i.putExtra("groups", mSelectedGroup.getLabel());
	
		mMainActivity.startActivity(i);		
	}

	private void startConversationActivity() {
        Intent conversationIntent = new Intent(mMainActivity, ConversationActivity.class);
        conversationIntent.putExtra("aol.client.aim.conversation.name", mSelectedBuddy.getUser().getAimId());
        mMainActivity.startActivity(conversationIntent);
	}


	private void viewfacebookProfile() {
		// Hands the selected buddy and the session to Utils, which decides how the profile is
		// opened.
		Utils.openFacebookProfile(mMainActivity, mSelectedBuddy, mSession);
	}
	/**
	 * Clears the menu and inflates it again on every prepare, so repeated calls never duplicate
	 * items.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		mMainActivity.getMenuInflater().inflate(R.menu.buddylistmenu, menu);
		return true;
	}

	/**
	 * Returns true for the six handled items and false for anything else. Dialog ids 21, 18 and 14
	 * map to send-IM-to, add-buddy and add-group in onCreateDialog.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case R.id.blmenu_sendim:
			mMainActivity.showDialog(21);
			break;
		case R.id.blmenu_addbuddy:
			mMainActivity.showDialog(18);
			break;
		case R.id.blmenu_addgroup:
			mMainActivity.showDialog(14);
			break;
		case R.id.blmenu_settings:
			Intent settingsIntent = new Intent(mMainActivity,AIMPreferencesActivity.class);
			mMainActivity.startActivity(settingsIntent);
			break;
		case R.id.blmenu_signout:
			MenuHandler.signOut(mMainActivity);
			break;
		case R.id.blmenu_help:
			Intent helpIntent= new 	Intent(mMainActivity,HelpActivity.class);					
			mMainActivity.startActivity(helpIntent);
			break;			
		default:
			b = false;
			break;
		}
		return b;
	}

	public void resultDialog(String msg, Drawable d) 
	{
		// Shows a long toast with an optional image; callers in this view pass null for the image.
		Dialogs.showImageToast(mMainActivity, msg,d, Toast.LENGTH_LONG);
	}

	public void resultTxtDialog(String msg) {
		Toast.makeText(mMainActivity, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Notifies the adapter so rows redraw from the current data. Passing true also expands every
	 * non-offline group.
	 */
	private void onBuddyListDirty(boolean expandList) {
		mAdapter.notifyDataSetChanged();
		if (expandList) {
			expandBuddyList(true);
		}
	}

	/**
	 * Builds each dialog from the selection at the moment the dialog is first created; unknown ids
	 * return null. Dialogs 12 and 13 are removed after their result events, so they are built
	 * again next time.
	 */
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog;

		switch (id) {
		case 21:
			dialog = Dialogs.createSendIMToDialog(mMainActivity);
			break;
		case 10:
			dialog = Dialogs.createDeleteBuddyDialog(mMainActivity, mSelectedBuddy,
					mSelectedGroup.getLabel(),
					mSelectedGroup.isOffline(),
					false);
			break;
		case 12:
			dialog = Dialogs.createBlockBuddyDialog(mMainActivity, mSelectedBuddy.getUser());
			break;
		case 13:
			dialog = Dialogs.createUnblockBuddyDialog(mMainActivity, mSelectedBuddy.getUser());
			break;
		case 17:
			dialog = Dialogs.createEditBuddyDialog(mMainActivity, mSelectedBuddy, mSelectedGroup.getLabel());
			break;		
		case 18:
			dialog = Dialogs.createAddBuddyDialog(mMainActivity, null,null);
			break;
		case 14:
			dialog = Dialogs.createAddGroupDialog(mMainActivity);
			break;
		case 15:
			dialog = Dialogs.createEditGroupDialog(mMainActivity, mSelectedGroup.getLabel());
			break;
		case 11:
			dialog = Dialogs.createDeleteGroupDialog(mMainActivity, mSelectedGroup.getLabel());
			break;
		case 22:
			dialog = Dialogs.createSendTextDialog(mMainActivity);
			break;	
		case 27:
			dialog = Dialogs.createSetUpGoogleTalk(mMainActivity);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Runs before each showing, so the titles for 12 and 10 and the fields for 17 and 18 reflect
	 * the current selection rather than the selection at creation.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 12:
			dialog.setTitle( MessageFormat.format(mMainActivity.getString(R.string.dialog_do_you_want_to_block),
					mSelectedBuddy
					.getUser().getLabel()));
			break;
		case 10:
			dialog.setTitle(MessageFormat.format(mMainActivity.getString(R.string.Do_U_DELETE),mSelectedBuddy.getUser().getLabel()));
			break;
		case 17: {
			TextView escreenn = (TextView) dialog.findViewById(R.id.buddy_screen_name);
			EditText nickn = (EditText) dialog.findViewById(R.id.edit_buddy_name);
	
			String buddyId = mSelectedBuddy.getUser().getAimId();
			int length = buddyId.length();
			// For a Google buddy whose id ends in ".gchat" (any case), the suffix is removed for
			// display. For example, "buddy.gchat" has length 11, the last six characters match,
			// and "buddy" is shown. Ids of six characters or fewer are shown unchanged.
			if(mSelectedBuddy.isGoogle() && length > 6 && buddyId.substring(length-6, length).equalsIgnoreCase(".gchat")) {
				buddyId = buddyId.substring(0, length-6);
				escreenn.setText(buddyId);
			} else {
				escreenn.setText(mSelectedBuddy.getUser().getAimId());
			}
			
			nickn.setText(mSelectedBuddy.getUser().getNickname());
			break;
		}
		case 18: {
			// Clear the fields and choose the default group
			EditText screenn = (EditText) dialog.findViewById(R.id.add_buddy_screen_name);
			// Fields are cleared each time, so a reopened add dialog does not keep the previous
			// entry.
			screenn.setText(null);
			EditText nickn = (EditText) dialog.findViewById(R.id.add_buddy_name);
			nickn.setText(null);
			Spinner buddygroup = (Spinner) dialog.findViewById(R.id.add_buddy_group);
			buddygroup.setSelection(0);
			break;				
		}
		}
	}

	/**
	 * Setting the filter text fires the TextWatcher, which re-applies the filter and expands
	 * groups. A saved list state then restores expansion and scroll; without one, every group but
	 * the last is expanded.
	 */
	private void restorePreviousState(){
		if(Globals.getTempState(extratSearchState)!= null)
			mFilterField.setText(Globals.getTempState(extratSearchState));
		if(Globals.getTempStateParcelable(extrasStateParcelable)!= null){
			Parcelable listState = (Parcelable) Globals.getTempStateParcelable(extrasStateParcelable);
			mBuddyListView.onRestoreInstanceState(listState);
		}
		else
			expandBuddyList(false);
	}
	
	private void createBuddyListView() {
		// The adapter shares mActiveImageUpdates with this view.
		mAdapter = new BuddyListAdapter(mMainActivity, mActiveImageUpdates);
		mBuddyListView = (ExpandableListView) this.findViewById(R.id.buddy_list);
		// Tapping a buddy opens a conversation keyed by the buddy's id. Null children are ignored,
		// and the handler always returns false.
		mBuddyListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent,
					View v, int groupPosition, int childPosition, long id) {

				UserProxy buddy = (UserProxy) mAdapter.getChild(groupPosition, childPosition);
				if (buddy != null) {
					Intent conversationIntent = new Intent(mMainActivity, ConversationActivity.class);
					conversationIntent.putExtra("aol.client.aim.conversation.name", buddy.getUser().getAimId());
					mMainActivity.startActivity(conversationIntent);				
				}
				return false;
			}
		});


		mHeader = (View) findViewById(R.id.facebook_promo_panel);
		mPromoImage = (ImageView) findViewById(R.id.facebook_promo_image);
		mPromoCancel = (ImageView) findViewById(R.id.facebook_promo_button);

		mPromoImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onPromoImageClick();
			}
		});

		mPromoCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				BuddyListTab.this.onPromoCloseClick();
			}
		});

		// The promo header starts hidden and becomes visible only once a promo image has loaded.
		mHeader.setVisibility(View.GONE);

		mBuddyListView.setAdapter(mAdapter);
		mBuddyListView.setOnCreateContextMenuListener(mMainActivity);
        mFilterField = (EditText)findViewById(R.id.filter_field);
    	mFilterField.addTextChangedListener(new TextWatcher(){
         public void afterTextChanged(Editable arg0) {}
 		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
 	    // Each keystroke re-applies the filter. Empty text expands all groups but the last; any
 	    // other text expands them all, so matches are not hidden inside collapsed groups.
 	    public void onTextChanged(CharSequence s, int start, int before,int count) 
 		 {
 	        refreshBuddyList();

 	        if(StringUtils.isNullOrEmpty(s))
 	        	expandBuddyList(false);
 	        else
 	        	expandBuddyList(true);
 	    }
     });

    	// Moving focus up from the filter field goes to the activity's tab widget.
    	mFilterField.setNextFocusUpId(mMainActivity.getTabWidgetId());
    	
	}

	/**
	 * Re-reads the promo from the service. Only a "signup" promo is hidden persistently through
	 * the service manager; other ids just hide the header. If there is no service or no promo,
	 * nothing changes.
	 */
	protected void onPromoCloseClick() {
		Service service = mServiceManager.getService();

		if(service != null) {
			mPromo = service.getServicePromo();

			if(mPromo != null) {
				String promoId = mPromo.getPromoId();
				if(!StringUtils.isNullOrEmpty(promoId) && promoId.equals("signup")) {
					mServiceManager.hideFacebookPromo(mPromo.getService());
				}

				mHeader.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Every listener returns false from onEvent. A BuddyListEvent carrying a whole list only
	 * re-applies the filter; any other BuddyListEvent goes to onBuddyListEvent. A ServiceEvent
	 * matters only when its type is "servicePromoUpdated".
	 */
	private void createListeners() {

		mUserEventListener = new EventListener<UserEvent>() {
			@Override
			public boolean onEvent(UserEvent event) {
				BuddyListTab.this.onUserEvent();
				return false;
			}
		};

		mEventManager.addEventListener(mUserEventListener);

		mPermitDenyEventListener = new EventListener<PermitDenyEvent>() {
			public boolean onEvent(PermitDenyEvent event) {
				BuddyListTab.this.onPermitDenyEvent(event);
				return false;
			}
		};
		mEventManager.addEventListener(mPermitDenyEventListener);

		mBuddyListEventListener = new EventListener<BuddyListEvent>() {
			@Override
			public boolean onEvent(BuddyListEvent event) {
				if (event.getBuddyList() != null) {
					refreshBuddyList();
				} else {
					BuddyListTab.this.onBuddyListEvent(event);
				}
				return false;
			}
		};
		mEventManager.addEventListener(mBuddyListEventListener);

		mServiceEventListener = new EventListener<ServiceEvent>() {
			@Override
			public boolean onEvent(ServiceEvent event) {
				if (event.getType().equals("servicePromoUpdated")) {
					BuddyListTab.this.onServicePromoUpdated();
				}
				return false;
			}
		};

		mEventManager.addEventListener(mServiceEventListener);
	}

	/**
	 * Returns null for a null or empty base URL. Otherwise it picks a size by the shorter screen
	 * side: 480x800 gives 480, which selects "458x110"; 320x480 gives 320, which selects "306x74";
	 * anything under 306 selects "230x56". The result is base + "/android/306x74/en_US/promo.png".
	 */
	private String getPromoImageHelper(String baseUrl) {
		String imageUrl = null;

		if(!StringUtils.isNullOrEmpty(baseUrl)) {
			StringBuffer sb = new StringBuffer(baseUrl);

			DisplayMetrics metrics = new DisplayMetrics();
			mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			String dimension = null;

			// Pick the largest promo image that fits the shorter screen side
			int size = Math.min(metrics.widthPixels, metrics.heightPixels);
			if(size >= 458) {
				dimension = "458x110";
			} else if(size >= 306) {
				dimension = "306x74";
			} else {
				dimension = "230x56";
			}

			sb.append("/android/");
			sb.append(dimension);
			sb.append("/en_US/promo.png");

			imageUrl = sb.toString();
		}

		return imageUrl;
	}

	/**
	 * A promo with no id gets one from determineFacebookPromoIdFromServiceConfigs, which is stored
	 * back on the promo. If the promo is enabled, "signup", "adding" and "reauth" load the image
	 * asynchronously, "added" hides the header, and any other id leaves the header as it is. A
	 * disabled promo hides the header.
	 */
	protected void onServicePromoUpdated() {
		Service service = mServiceManager.getService();
		if(service != null) {
			mPromo = service.getServicePromo();

			if(mPromo != null) {
				String promoId = mPromo.getPromoId();

				if(StringUtils.isNullOrEmpty(promoId)) {
					promoId = determineFacebookPromoIdFromServiceConfigs();
					mPromo.setPromoId(promoId);
				}

				boolean promoEnabled = mPromo.isEnabled();

				if(promoEnabled) {
					if(promoId.equals("signup") || promoId.equals("adding") || promoId.equals("reauth")) { // Show facebook sign in promo
						String baseUrl = mPromo.getImage();

						if(!StringUtils.isNullOrEmpty(baseUrl)) {

							String imageUrl = getPromoImageHelper(baseUrl);

							if(!StringUtils.isNullOrEmpty(imageUrl)) {
								// The image URL serves as both the pool key and the source. The
								// header becomes visible only in the callback, and only for a
								// non-null drawable.
								mImagePool.loadImageFromPool(imageUrl, imageUrl, null, new ImagePool.ImagePoolCallback() {

									@Override
									public void onImageUpdate(String imageId, Drawable drawable) {
										if (drawable != null) {
											if (drawable instanceof BitmapDrawable) {
												mPromoImage.setImageBitmap(((BitmapDrawable)drawable).getBitmap());
											} else {
												mPromoImage.setImageDrawable(drawable);
											}
											mHeader.setVisibility(View.VISIBLE);
										}
									}
								});
							}
						}

					} else if(promoId.equals("added")) { // Hide any facebook promos
						hidePromo();
					}
				} else {
					hidePromo();
				}
			}
		}
	}

	private void hidePromo() {
		mHeader.setVisibility(View.GONE);
	}

	/**
	 * Only "signup" and "reauth" promos open the Facebook preference screen; a click on any other
	 * promo does nothing.
	 */
	private void onPromoImageClick() {
		Service service = mServiceManager.getService();
		if(service != null) {
			mPromo = service.getServicePromo();

			if(mPromo != null) {
				String promoId = mPromo.getPromoId();

				if(!StringUtils.isNullOrEmpty(promoId) && (promoId.equals("signup") || promoId.equals("reauth"))) {
					MenuHandler.startPreferencesScreen(mMainActivity, "FACEBOOK_SCREEN") ;
				}
			}
		}
	}

	/**
	 * Determine whether to show the facebook signup or mutual buddies promo
	 * 
	 */
	public String determineFacebookPromoIdFromServiceConfigs() {
		// The promo choice depends only on the "combinedService" state string and, for linked
		// accounts, on the buddy list contents.
		String state = mSession.getServiceManager().getService().getServiceState("combinedService");
		String promoId;


		// Maps the state to a promo id. "online" gives "added"; "signingIn" or "associated" gives
		// "added" or "adding"; "unableToConnect" or "notAuthorized" gives "reauth"; any other
		// state falls through to "signup".
		if (state.equals("online")) {
			// facebook account already setup

			promoId = "added";

		} else if (state.equals("signingIn") ||
				state.equals("associated")) {
			// facebook account linked but we detected the user has not yet added any facebook friends to our server-side lists

			int numFBUsers = mBuddyListManager.getBuddyList().getUsersCountByService("combinedService");

			// For example, state "associated" with 0 users from that service on the list gives
			// "adding", and with 3 users gives "added".
			if(numFBUsers > 0) {
				promoId = "added";
			} else {
				promoId = "adding";
			}
		} else if (state.equals("unableToConnect") ||
				state.equals("notAuthorized")) {

			promoId = "reauth";

		} else {
			promoId = "signup";
		}

		return promoId;

	}


	private void onPermitDenyEvent(PermitDenyEvent event) {
		// Acts only when the activity's selected tab index is 1 and the event is non-null;
		// otherwise the event is ignored entirely.
		if (mMainActivity.getSelectedTab() == 1 && event != null) {
			String type = event.getType();
			if (type.equals("buddyBlockedResult")) {
				resultDialog(MessageFormat.format(BLOCKED, event.getSN()), null);
				// Removing dialog 12 makes the activity build it again from the next selection.
				mMainActivity.removeDialog(12);
			} else if (type.equals("buddyUnblockedResult")) {
				// The label comes from the buddy list manager when the buddy is listed. Otherwise,
				// as in the blocked message, the raw screen name from the event is used.
				UserProxy temp = mBuddyListManager.getUser(event.getSN());
				resultDialog(MessageFormat.format(UNBLOCKED, temp != null ? temp.getUser().getLabel() : event.getSN()), null);
				mMainActivity.removeDialog(13);
				// After an unblock, the list is redrawn and expanded so the buddy's new state
				// shows.
				onBuddyListDirty(true);
			} else if(type.equals("privacyUpdateResult")) {
				resultTxtDialog(IM_PRIVACY_UPDATED);
			} else {
				// Any other permit/deny type refreshes and expands the list without a toast.
				onBuddyListDirty(true);
			}
		}
	}

	private void onBuddyListEvent(BuddyListEvent event) {
		// Uses the same tab-index-1 check as onPermitDenyEvent. Event types not matched below
		// produce no toast.
		if (mMainActivity.getSelectedTab() == 1) {
			BuddyListEvent buddyListEvent = event;

			if (buddyListEvent != null) {
				if (buddyListEvent.getBuddyList() != null) {
					onBuddyListDirty(true);
				} else {
					User user = buddyListEvent.getBuddy();
					Group group = buddyListEvent.getGroup();

					if (buddyListEvent.getType().equals("buddyRemoved")) {
						// The removed buddy's own label comes from the event.
						resultTxtDialog(MessageFormat.format(REMOVED, new Object[] { user.getLabel() }));
					} else if (buddyListEvent.getType().equals("buddyAddResult")) {
						// Buddy failed to add
						if (event.getStatusCode() != SUCCESS ) {
							String buddy = buddyListEvent.getBuddy().getLabel();
							resultTxtDialog(MessageFormat.format(getResources().getString(R.string.UNABLE_TO_ADD_BUDDY),buddy));
							// Buddy successfully added
						} else {
							resultTxtDialog(MessageFormat.format(SAVED, new Object[] { user.getLabel() }));
						}
					} else if (buddyListEvent.getType().equals("buddyEditResult")) {
						// Prefers the label the buddy list manager holds now, which reflects the
						// edit, and falls back to the label in the event.
						UserProxy proxy = mBuddyListManager.getUser(user.getAimId());
						resultTxtDialog(MessageFormat.format(SAVED, new Object[] {
								proxy != null ? proxy.getUser().getLabel() : user.getLabel() }));

					} else if (buddyListEvent.getType().equals("groupRenameResult")) {
						resultTxtDialog(MessageFormat.format(EDITED, new Object[] { group.getLabel() }));
					} else if (buddyListEvent.getType().equals("groupAddResult")) {
						resultTxtDialog(MessageFormat.format(ADDED, new Object[] { group.getLabel() }));
					} else if (buddyListEvent.getType().equals("groupRemoveResult")) {
						resultTxtDialog(MessageFormat.format(REMOVED, new Object[] { group.getLabel() }));
					}
				}
			}
		}
	}

	/**
	 * Loads the patterns from Globals.sRes; it must run before any result event is formatted,
	 * which is why onCreate calls it before registering listeners.
	 */
	private void createResourceStrings() {
		EDITED = Globals.sRes.getString(R.string.edited);
		ADDED = Globals.sRes.getString(R.string.added);
		SAVED = Globals.sRes.getString(R.string.saved);
		REMOVED = Globals.sRes.getString(R.string.removed);
		BLOCKED = Globals.sRes.getString(R.string.blocked);
		UNBLOCKED = Globals.sRes.getString(R.string.unblocked);
		IM_PRIVACY_UPDATED = Globals.sRes.getString(R.string.im_privacy_updated);
	}	

	/**
	 * Does nothing with zero or one group. Otherwise, false expands indices 0 to count-2 and true
	 * also expands the last group; offline groups are always skipped. For example, with 5 groups,
	 * false expands 0 to 3 and true expands 0 to 4. It never collapses a group.
	 */
	public void expandBuddyList(boolean expandAll) {
		if (mAdapter.getGroupCount() > 1) {
			int numGroups = mAdapter.getGroupCount() - 1;
			
			if(expandAll) {
				numGroups++;
			}
			
			ExpandableListView v = mBuddyListView;
			for (int i = 0; i < numGroups; i++) {
				GroupProxy gp = (GroupProxy) mAdapter.getGroup(i);
				if (!gp.isOffline()) {
					v.expandGroup(i);
				}
			}
		}
	}

	private void onUserEvent() {
		// Re-filters first, then redraws rows without changing which groups are expanded.
		refreshBuddyList();
		onBuddyListDirty(false);
	}

	public void onHide() {
	}

	public void onDisplay() {
		// Redraws the list when the tab is shown, keeping the user's current expansion.
		onBuddyListDirty(false);
	}

	private void refreshBuddyList() {
		// Passes the current filter text to the adapter, which applies it to the rows it shows.
		mAdapter.setFilter(mFilterField.getText().toString());
	}
}
