/*
 * Displays one buddy's details, chosen by the "aimId" intent extra. A header shows the name, id,
 * status, buddy icon and presence, and a footer shows the profile message as HTML in a WebView;
 * both are handed to a LifestreamList, whose view becomes the screen content. onCreate registers
 * four listeners on the session's EventManager and onDestroy removes them. Those listeners later
 * fill in the profile message, refresh presence, add lifestream service icons and switch the IM
 * button on or off. The options menu and dialogs act on mMyBuddy, the entry found in the buddy
 * list, which stays null when the screen name is not a buddy.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.models.Session2;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.data.lifestream.LifestreamServiceCapabilities;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.ui.MetricsActivity;
import com.garrobex.mobile.utils.StringUtils;

import java.util.List;

public class BuddyInfoActivity extends MetricsActivity {

	private View mParentView;
	private View viewFooterView;

	private ImageView mBuddyicon;
	private ImageView mBuddystateicon;
	private TextView mBuddyscreenname;
	private TextView mBuddyId;
	private TextView mBuddystatus;
	private Context mContext;
	private WebView mProfileMsgView;
	private Session mSession;
	private UserProxy mMyBuddy;

	private EventManager mEventManager;
	private BuddyListManager mBuddyListManager;
	private LifestreamManager mLifestreamManager;
	private ImagePool mImagePool;
	private String mGroupname;
	private String mScreenname;
	private LifestreamList mLifestreamList;
	/**
	 * Id returned by getUserDetails in onCreate; the lifestream listener ignores any
	 * "userDetailReceived" event carrying a different request id.
	 */
	private int mRequestId;

	private LinearLayout mll1;
	private Button mIms;
	/**
	 * Row that receives one ImageView per lifestream service icon; mBuddyTestFavicon below is kept
	 * only so its layout params can be copied onto each new icon.
	 */
	private LinearLayout mBuddyFavicons;
	private ImageView mBuddyTestFavicon;

	/**
	 * Network state listener
	 */
	EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>()
	{
		@Override
		public boolean onEvent(NetworkEvent event) {

			// Any network event re-evaluates connectivity and the IM button state.
			checkNetworkStatus();

			return false;
		}
	};

	/**
	 * Session events listener
	 */
	EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
	{
		@Override
		public boolean onEvent(SessionEvent event) {

			// Only "stateChanged" session events matter here; other session event types are
			// ignored.
			if (event.getType().equals("stateChanged"))
			{
				checkNetworkStatus();
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			// Kept so the lifestream listener can create ImageViews outside onCreate.
			mContext = this;

			mSession = Globals.getSession();
			if (mSession == null) {
				this.finish();
			} else
				if (!mSession.isEstablished()) {
					this.finish();
				}

			// Subscribe for events
			mEventManager = mSession.getEventManager();
			// These four registrations are matched one for one by the removals in onDestroy.
			mEventManager.addEventListener(mUserEventListener);
			mEventManager.addEventListener(mLifestreamEventListener);
			mEventManager.addEventListener(mNetworkEventListener);
			mEventManager.addEventListener(mSessionEventListener);

			mBuddyListManager = ((Session2) Globals.getSession2()).getBuddyListManager();
			mImagePool = mSession.getImagePool();

			mLifestreamManager = ((Session2) Globals.getSession2()).getLifestreamManager();

			mParentView = View.inflate(this, R.layout.buddy_info_header, null);
			viewFooterView = View.inflate(this, R.layout.buddyinfofooter, null);

			mBuddyicon = (ImageView) mParentView.findViewById(R.id.buddy_info_buddy_pic);
			mBuddystateicon = (ImageView) mParentView.findViewById(R.id.buddy_info_presence_icon);
			mBuddyscreenname = (TextView) mParentView.findViewById(R.id.buddy_info_screen_name);
			mBuddyId = (TextView) mParentView.findViewById(R.id.buddy_info_screenname2);
			mBuddystatus = (TextView) mParentView.findViewById(R.id.buddy_info_status_text);
			mBuddyFavicons = (LinearLayout) mParentView.findViewById(R.id.buddy_info_favicons);
			mBuddyTestFavicon = (ImageView) mParentView.findViewById(R.id.buddy_info_test_favicon);

			// Empties the row so that it holds only the icons added by the lifestream listener.
			mBuddyFavicons.removeAllViews();

			Bundle extras = getIntent().getExtras();
			mScreenname = extras.getString("aimId");
			mGroupname = extras.getString("groups");

			mLifestreamList = new LifestreamList(mScreenname, 1, false, true, true);

			mProfileMsgView = (WebView) viewFooterView.findViewById(R.id.webkit);
			mll1 = (LinearLayout) viewFooterView.findViewById(R.id.buddyInfoLayout2);
			// The profile HTML runs with JavaScript off and no saved passwords or form data; zoom
			// is allowed, but the zoom controls are hidden below.
			WebSettings settings = mProfileMsgView.getSettings();
			settings.setSavePassword(false);
			settings.setSaveFormData(false);
			settings.setJavaScriptEnabled(false);
			settings.setSupportZoom(true);
			
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			mProfileMsgView.getZoomControls().setVisibility(View.GONE);
			

			mIms = (Button) mParentView.findViewById(R.id.buddy_info_im_button);

			// The button's enabled state is not set here; checkNetworkStatus turns it on only
			// while connected.
			mIms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Launch intent to IM conversation
					Intent i = new Intent(BuddyInfoActivity.this, ConversationActivity.class);
					i.putExtra("aol.client.aim.conversation.name", mScreenname);
					BuddyInfoActivity.this.startActivity(i);
				}
			});

			if (extras != null) {

				// Buddy list lookup by screen name; a null result sends control to the else
				// branch, which shows a bare header.
				mMyBuddy = (UserProxy) mBuddyListManager.getBuddyList().getBuddies().get(mScreenname);

				if (mMyBuddy != null) {

					User user = mMyBuddy.getUser();

					// With no profile message cached, the footer is hidden and presence is
					// requested; the reply arrives as "buddyPresenceResult" in mUserEventListener,
					// which shows the footer again and loads the message.
					if (StringUtils.isNullOrEmpty(user.getProfileMessage())) {

						mll1.setVisibility(View.GONE);

						mBuddyListManager.getPresense(mScreenname);

					} else {

						mProfileMsgView.loadData(user.getProfileMessage().replaceAll("\"", "\\\""), "text/html", "utf-8");
					}

					// setupUI must run before setContentView so that the list's view already
					// contains the header and footer.
					mLifestreamList.setupUI(this, mParentView, viewFooterView);
					setContentView(mLifestreamList.getView());

					mBuddyscreenname.setText(user.getLabel());
					String id = "";
					// The id line shows only for a non-AIM buddy with a nickname, for example "("
					// + displayId + ")"; otherwise it is empty.
					if (!mMyBuddy.isAIM() && !StringUtils.isNullOrEmpty(user.getNickname()))
						id = "(" + user.getDisplayId() + ")";

					mBuddyId.setText(id);
					mBuddystatus.setText(StringUtils.convertToPlainText(user.getStatusMessage()));
					// The placeholder stays until the pool callback delivers the real icon; iv is
					// a final copy so the anonymous callback can reach it.
					mBuddyicon.setImageResource(R.drawable.placeholderbuddy);

					final ImageView iv = mBuddyicon;

					if (!StringUtils.isNullOrEmpty(user.getBuddyIconURL())) {
						mImagePool.loadImageFromPool(user.getAimId(), user.getBuddyIconURL(), null, new ImagePool.ImagePoolCallback() {

							@Override
							public void onImageUpdate(String imageId, Drawable drawable) {
								iv.setImageDrawable(drawable);
							}
						});
					}

					mBuddystateicon.setImageResource(mMyBuddy.getPresenceIconSmall(false));

				} else {

					// Unknown buddy: the header shows the raw screen name with empty id and status
					// and the unknown-status icon, and the footer is hidden.
					mll1.setVisibility(View.GONE);
					mLifestreamList.setupUI(this, mParentView, viewFooterView);
					setContentView(mLifestreamList.getView());

					mBuddyscreenname.setText(mScreenname);
					mBuddyId.setText("");
					mBuddystatus.setText("");
					mBuddyicon.setImageResource(R.drawable.placeholderbuddy);
					mBuddystateicon.setImageResource(R.drawable.ic_status_unknown);
				}

			}

			// Lifestream details are requested whether or not the buddy was found; the stored id
			// is matched in mLifestreamEventListener.
			mRequestId = mLifestreamManager.getUserDetails(mScreenname);

			checkNetworkStatus();
		}
		catch (Exception e) {
			Log.e("Buddy info exception: ", e.toString());
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The list is told whether the activity is visible; onResume reverses this.
		if (mLifestreamList != null)
			mLifestreamList.setForeground(false);

	}

	@Override
	protected void onResume() {

		super.onResume();

		if (mLifestreamList != null)
			mLifestreamList.setForeground(true);
	}
	
    /**
     * The menu is rebuilt on every open, so block and unblock follow the buddy's current state.
     * Only one of the two is left. With no known buddy, both are removed along with edit and delete.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.buddyinfomenu, menu);
        
        if (mMyBuddy != null && mMyBuddy.getUser() != null) {
            if (mMyBuddy.getUser().getBlocked()) {
            	menu.removeItem(R.id.bimenu_blocks);
            }
            else {
            	menu.removeItem(R.id.bimenu_unblock);        	
            }
        }
        else {
            menu.removeItem(R.id.bimenu_blocks);
            menu.removeItem(R.id.bimenu_unblock);
            menu.removeItem(R.id.bimenu_delete);
            menu.removeItem(R.id.bimenu_edit);
        }
        
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int menu_selected = item.getItemId();

		// Each item opens a managed dialog built in onCreateDialog: 18 add, 17 edit, 12 block, 13
		// unblock, 10 delete.
		switch (menu_selected) {
			case R.id.bimenu_addbuddy: {
				showDialog(18);
				break;
			}

			case R.id.bimenu_edit: {
				showDialog(17);
				break;
			}

			case R.id.bimenu_blocks: {
				showDialog(12);
				break;
			}

			case R.id.bimenu_unblock: {
				showDialog(13);
				break;
			}

			case R.id.bimenu_delete: {
				showDialog(10);
				break;
			}
		}

		return false;
	}

	/**
	 * Unsubscribe event listener
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		// mEventManager is null if onCreate stopped before assigning it, so there are no listeners
		// to remove.
		if (mEventManager != null) {
			mEventManager.removeEventListener(mUserEventListener);
			mEventManager.removeEventListener(mLifestreamEventListener);
			mEventManager.removeEventListener(mNetworkEventListener);
			mEventManager.removeEventListener(mSessionEventListener);
		}

		mBuddyicon = null;
		mBuddystateicon = null;
		mBuddyscreenname = null;
		mBuddystatus = null;
		mSession = null;

		// The list gets its own teardown before the reference is dropped.
		if (mLifestreamList != null) {
			mLifestreamList.onDestroy();
			mLifestreamList = null;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Android calls this once per id on the first showDialog and reuses the dialog afterwards.
		switch (id) {
			case 18: {
				dialog = Dialogs.createAddBuddyDialog(this, mMyBuddy, null);
				break;
			}

			case 12: {
				// Needs mMyBuddy; onPrepareOptionsMenu only offers block, unblock, delete and edit
				// when mMyBuddy and its user are non-null, while add (18) passes mMyBuddy even
				// when it is null.
				dialog = Dialogs.createBlockBuddyDialog(this, mMyBuddy.getUser());
				break;
			}

			case 13: {
				dialog = Dialogs.createUnblockBuddyDialog(this, mMyBuddy.getUser());
				break;
			}

			case 10: {
				dialog = Dialogs.createDeleteBuddyDialog(this, mMyBuddy, mGroupname, mMyBuddy.isOffline(mSession), true);
				break;
			}

			case 17: {
				dialog = Dialogs.createEditBuddyDialog(this, mMyBuddy, mGroupname);
				break;
			}

			case 22: {
				dialog = Dialogs.createSendTextDialog(this);
				break;
			}

			case 19: {
				dialog = Dialogs.createEndConversationDialog(this, mMyBuddy.getUser());
				break;
			}

			default:
				// Ids not listed here go to the framework default.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * User events listener
	 */
	private EventListener<UserEvent> mUserEventListener = new EventListener<UserEvent>()
	{
		@Override
		public boolean onEvent(UserEvent event) {

			String eventType = event.getType();

			// Reply to the presence request from onCreate; only this screen's buddy counts, and an
			// empty message leaves the footer hidden.
			if (eventType.equals("buddyPresenceResult")) {
				User user = event.getUser();
				if (user.getAimId().equals(mScreenname)) {

					String profileMessage = user.getProfileMessage();

					if (!StringUtils.isNullOrEmpty(profileMessage)) {
						mll1.setVisibility(View.VISIBLE);
						profileMessage = profileMessage.replaceAll("\"", "\\\"");
						mProfileMsgView.loadDataWithBaseURL(null, profileMessage, "text/html", "UTF-8", null);
					}
				}
			}

			// Presence changes for this buddy redraw the header.
			if (eventType.equals("buddyPresenceUpdated")) {
				User user = event.getUser();
				if (user.getAimId().equals(mScreenname)) {
					refreshBuddyInfo(user);
				}
			}

			return false;
		}
	};

	/**
	 * Lifestream events listener
	 */
	private EventListener<LifestreamEvent> mLifestreamEventListener = new EventListener<LifestreamEvent>()
	{
		@Override
		public boolean onEvent(LifestreamEvent event) {

			// Only the reply to this activity's own getUserDetails request is used.
			if (event.getType().equals("userDetailReceived") && (mRequestId == event.getRequestId())) {

				List<LifestreamServiceCapabilities> serviceCaps = event.getServiceCapabilites();

				for (LifestreamServiceCapabilities serviceCap : serviceCaps) {

					String url = serviceCap.getServiceIcon();

					if (!StringUtils.isNullOrEmpty(url)) {
						// Only services with a non-empty icon URL get an icon; the URL serves as
						// both the pool key and the source, and icons are appended in list order.
						final ImageView icon = new ImageView(mContext);
						icon.setScaleType(ImageView.ScaleType.FIT_XY);
						icon.setLayoutParams(mBuddyTestFavicon.getLayoutParams());

						mImagePool.loadImageFromPool(url, url, icon, new ImagePool.ImagePoolCallback() {
							@Override
							public void onImageUpdate(String imageId, Drawable drawable) {
								icon.setImageDrawable(drawable);
							}
						});

						mBuddyFavicons.addView(icon);
					}
				}

			}

			return false;
		}
	};

	/**
	 * This reads from mMyBuddy, so it does nothing without a buddy found in the buddy list.
	 */
	private void refreshBuddyInfo(User user) {

		if (mMyBuddy == null)
			return;

		mBuddyscreenname.setText(mMyBuddy.getUser().getLabel());
		mBuddyId.setText("(" + mMyBuddy.getUser().getAimId() + ")");
		mBuddystatus.setText(mMyBuddy.getUser().getStatusMessage());
		mBuddystateicon.setImageResource(mMyBuddy.getPresenceIconSmall(false));
	}

	/**
	 * Does nothing once mSession is null, for example after onDestroy has cleared it.
	 */
	private void checkNetworkStatus()
	{
		if (mSession != null)
		{

			// Updates the indicator in the header and returns whether a connection is up, which
			// then enables or disables the IM button.
			boolean connected = ((Session2) Globals.getSession2()).getConversationManager().updateNetworkStatusIndicator(mParentView);

			if (mIms != null)
			{
				if (connected)
				{
					mIms.setEnabled(true);
					mIms.setFocusable(true);
				}

				else
				{
					mIms.setEnabled(false);
					mIms.setFocusable(false);
				}
			}
		}
	}
}
