/*
 * Runs the settings screen for one group chat: it shows the group's name, icon and member list,
 * and lets the user rename the group, change its icon, invite members, kick a member or leave.
 * onCreate reads the group id, name and icon URL from the intent extras and resolves the group
 * entry from the buddy list. It registers network and buddy-list listeners and then calls
 * createGuestListView, which fetches the members asynchronously and builds the list adapter. A
 * picked image flows from onActivityResult through onImagePickedHelper to
 * uploadPicnicIconToServer, and the upload listener writes the returned URL back into the group
 * entry. The listeners are removed in onDestroy.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.IMServMember;
import com.garrobex.mobile.aim.data.IMServMembersList;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.transactions.GetIMServMembers;
import com.garrobex.mobile.aim.transactions.UploadCustomExpression;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class GuestActivity extends MetricsActionBarActivity {
	private Context mContext;
	private BuddyListManager mBuddyListManager;
	private ConversationManager mConversationManager;
	private EventManager mEventManager;
	private Button mLeavePicnicButton;
	private Button mAddAGuestButton;
	/**
	 * Member whose context menu was opened last. It stays set after the menu closes and is read
	 * later by onContextItemSelected, onPrepareDialog and the kick-dialog listener.
	 */
	private UserProxy mContextIdentity;
	/**
	 * Set only while the member list is built, for a member typed "owner". It is not cleared on
	 * reload, so a list with no owner keeps the earlier value.
	 */
	private UserProxy mOwnerUserProxy;
	private ListView mGuestListView;
	/**
	 * Null until the first member fetch completes; each reload replaces it with a new list.
	 */
	private ArrayList<UserProxy> mGuestArrayList;
	private GuestListAdapter mAdapter;
	private String mImServId;
	private String mGuestName;
	/**
	 * Starts from the extra, is overridden by the group entry's stored URL, and later by an
	 * uploaded URL. mBuddyIconListener compares loader results against it.
	 */
	private String mGuestIconUrl;
	private UserProxy mGroupChatProxy;
	private ImageView mBuddyIcon;
	/**
	 * Set once in onCreate from the current identity; gates the icon and group-name click
	 * handlers.
	 */
	private boolean mSignedInViaAIM = false;
	private TextView mEditPicnicName;
	/**
	 * Intent extra key that carries the group id, stored in mImServId.
	 */
	public static final String extrasStatePackage = "aol.client.aim.conversation.buddys";
	public static final String GUEST_NAME = "com.garrobex.mobile.aim.extra.GUEST_NAME";
	public static final String GUEST_ICON_URL = "com.garrobex.mobile.aim.extra.GUEST_ICON_URL";

	
	/**
	 * On a non-empty uploaded URL, stores it and writes it into the group entry so the tab host's
	 * list shows the new icon. A null or empty result changes nothing.
	 */
	private UploadCustomExpression.Listener mUploadCustomExpressionListener = new UploadCustomExpression.Listener() {

		@Override
		public void onComplete(String uploadedIconUrl) {
			if (!StringUtil.isNullOrEmpty(uploadedIconUrl)) {
				mGuestIconUrl = uploadedIconUrl;
				if (mGroupChatProxy != null && mGroupChatProxy.getUser() != null) {
					mGroupChatProxy.getUser().setBuddyIconURL(mGuestIconUrl);
					TabHostActivity tha = TabHostActivity.get();
					// The list refresh is skipped when no tab host instance is returned.
					if (tha != null) tha.updateIMList();
				}
			}
		}		
	};
	
	/**
	 * Only a result whose URL matches the current mGuestIconUrl (ignoring case) is drawn, so a
	 * load that finishes after the URL changed cannot replace the newer icon.
	 */
	ImageLoader.Listener mBuddyIconListener = new ImageLoader.Listener() {
	    @Override
	    public void onResult(String requestUrl, Bitmap image) {
			if ((!StringUtil.isNullOrEmpty(requestUrl)) && requestUrl.equalsIgnoreCase(mGuestIconUrl)) {
				mBuddyIcon.setImageBitmap(AIMUtils.getRoundedCornerBitmap(image, 5f, 5f));
	    		mBuddyIcon.setBackgroundResource(android.R.color.transparent);
	    	}
	    }
	};
	
	/**
	 * On confirming the kick dialog, the member is removed from the adapter only; the member list
	 * is not fetched again.
	 */
	Dialogs.Listener mDialoglistener = new Dialogs.Listener() {
		@Override
		public void onPositiveAction(int dialogType) {
			switch (dialogType) {
				// kick user dialog
				case AimActivity.KICK_USER_DIALOG:
					{
						// Refresh the adapter...
						mAdapter.removeUser(mContextIdentity.getUser());
					}
					break;
					
			}
		}
	};
	
    /**
     * Re-applies the connected or disconnected state to the controls on every network event.
     */
    EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>() {
		@Override
		public boolean onEvent(NetworkEvent netEvent) {
			checkNetworkStatus();
			return false;
		}
    };
    
	/**
	 * Shows a toast with the buddy's label only for "buddyAddResult" and "buddyRemoved" events;
	 * all other event types are ignored.
	 */
	private EventListener<BuddyListEvent> mBuddyListEventListener = new EventListener<BuddyListEvent>() {
		@Override
		public boolean onEvent(BuddyListEvent eventData) {
			if (eventData != null && !StringUtil.isNullOrEmpty(eventData.getType())) { 
				if (eventData.getType().equals("buddyAddResult")
						|| eventData.getType().equals("buddyRemoved")) {
					User eventUser = eventData.getBuddy();
					if (eventData.getType().equals("buddyRemoved")) {
						resultTxtDialog(MessageFormat.format(Globals.sRes.getString(R.string.removed), eventUser.getLabel()));					
					} else if (eventData.getType().equals("buddyAddResult")) {
						resultTxtDialog(MessageFormat.format(Globals.sRes.getString(R.string.added), eventUser.getLabel()));
					}
				}
			}
			return false;
		}
	};
	
	/**
	 * Mirrors the session's connected flag onto the icon, name field, list and both buttons. With
	 * no session, the controls keep their current state.
	 */
	private void checkNetworkStatus() {
		if (Globals.getSession() != null) {
			boolean bConnected = Globals.getSession().isConnected();
			mBuddyIcon.setEnabled(bConnected);
			mBuddyIcon.setFocusable(bConnected);
			mBuddyIcon.setFocusableInTouchMode(bConnected);
			mEditPicnicName.setEnabled(bConnected);
			mEditPicnicName.setFocusable(bConnected);
			mEditPicnicName.setFocusableInTouchMode(bConnected);
			mGuestListView.setEnabled(bConnected);
			mGuestListView.setFocusable(bConnected);
			mGuestListView.setFocusableInTouchMode(bConnected);
			mAddAGuestButton.setEnabled(bConnected);
			mAddAGuestButton.setFocusable(bConnected);
			mLeavePicnicButton.setEnabled(bConnected);
			mLeavePicnicButton.setFocusable(bConnected);
		}
	}
	
	/**
	 * Keeps the context used later for the adapter and the invite intent.
	 */
	private void init(Context context) {
		mContext = context;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.menu_group_settings);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		setContentView(R.layout.guestview);
		init(this);
		
		mConversationManager = Globals.getSession().getConversationManager();
		mEventManager = Globals.getSession().getEventManager();
		mBuddyListManager = Globals.getSession().getBuddyListManager();
		
		mBuddyIcon = (ImageView) findViewById(R.id.buddy_icon);
		mBuddyIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only AIM identities may change the icon. With a camera, a chooser dialog is
				// shown; without one, the gallery opens directly.
				if (mSignedInViaAIM) {
		        	if (Globals.sHasCamera) {
		        		// image picker dialog
		        		showDialog(AimActivity.SET_ICON_DIALOG);
		        	}
		        	else {
		        		AIMUtils.selectPicturesFromMediaStore(GuestActivity.this, TabHostActivity.IMAGE_GALLERY_ACTIVITY, null);
		        	}
		        }
			}
		});

		mEditPicnicName = (TextView) findViewById(R.id.edit_picnic_name);
		mEditPicnicName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSignedInViaAIM) {
					// edit group name dialog
					showDialog(AimActivity.EDIT_PICNIC_DIALOG);	
				}
			}
		});
		
		mGuestListView = (ListView) findViewById(R.id.guest_list);
		mGuestListView.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info;
				try {
					// Menu info that is not adapter info produces no menu at all.
					info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				}
				catch (ClassCastException e) {
					return;
				}

				// Set even for the user's own row, but that row gets no menu items because the ids
				// (compared ignoring case) match.
				mContextIdentity = (UserProxy) mGuestListView.getAdapter().getItem(info.position);
				if (!mContextIdentity.getAimId().equalsIgnoreCase(Globals.getSession().getUser().getAimId())) {
					String contactLabel = mContextIdentity.getLabel();
					menu.setHeaderTitle(contactLabel);
					// Clears any existing entries so the menu holds only the chat and kick items.
					menu.clear();
					menu.add(0, R.id.gr_menu_chat_with, 0, GuestActivity.this.getResources().getString(R.string.im_with) + " " + contactLabel);
					menu.add(0, R.id.gr_menu_kick_user, 0, GuestActivity.this.getResources().getString(R.string.kick) + " " + contactLabel);
				}
				
			}
		});
		
		mAddAGuestButton = (Button) findViewById(R.id.addAGuestButton);
		mAddAGuestButton.setTypeface(Globals.sAdelleSans_SemiBold);

		Bundle extras = getIntent().getExtras();
		// Without extras, mImServId stays null, so createGuestListView fetches nothing and the
		// leave button stays disabled.
		if (extras != null) {
			mImServId = (String) extras.get(extrasStatePackage);
			mGuestName = extras.getString(GUEST_NAME);
			mEditPicnicName.setText(mGuestName);
			mGuestIconUrl = extras.getString(GUEST_ICON_URL);
			mGroupChatProxy = mBuddyListManager.getUser(mImServId);
			// The group entry's stored icon URL takes precedence over the URL passed in the
			// extras.
			if (mGroupChatProxy != null && mGroupChatProxy.getUser() != null && !StringUtil.isNullOrEmpty(mGroupChatProxy.getUser().getBuddyIconURL())) {
				mGuestIconUrl = mGroupChatProxy.getUser().getBuddyIconURL();
			}
			
			// With no URL, the rounded placeholder group icon is shown instead.
			if (!StringUtil.isNullOrEmpty(mGuestIconUrl)) {
				ImageLoader.load(mGuestIconUrl, mBuddyIconListener);
			}
			else {
				mBuddyIcon.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderGroupIcon());			
				mBuddyIcon.setBackgroundResource(android.R.color.transparent);
			}
		}
		
		IdentityManager identityManager = Globals.getSession().getIdentityManager();
		if (identityManager != null) {
			IdentityPreference currentIdentity = identityManager.getCurrentIdentity();
			if (currentIdentity != null && currentIdentity.isAIM()) {
				mSignedInViaAIM = true;
			}
		}
		
		// Both listeners stay registered until onDestroy removes them.
		mEventManager.addEventListener(mNetworkEventListener);
		mEventManager.addEventListener(mBuddyListEventListener);
			
		mAddAGuestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MetricsApplication.event("Group Settings - Add Member");
				// get a comma-separated string of user IDs to exclude when invoking the invite people screen
		    	StringBuilder excludeNames = new StringBuilder();
				if (mGuestArrayList != null) {
					for (UserProxy user : mGuestArrayList) { 
						if (user != null) {
							excludeNames.append(user.getAimId());
							if (user != mGuestArrayList.get(mGuestArrayList.size() -1)) {
								excludeNames.append(",");
							}
						}
					}
				}
	 			Intent inviteIntent = new Intent(mContext, InviteGuestActivity.class);
	 			inviteIntent.putExtra("exclude_names", excludeNames.toString());
				// The invited names come back in onActivityResult under INVITE_GUEST_ACTIVITY.
				startActivityForResult(inviteIntent, TabHostActivity.INVITE_GUEST_ACTIVITY);
			}			
		});
		
		mLeavePicnicButton = (Button) findViewById(R.id.leave_picnic_button);
		mLeavePicnicButton.setTypeface(Globals.sAdelleSans_SemiBold);
		mLeavePicnicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MetricsApplication.event("Group Settings - Leave Group ");
				// leave group dialog
				showDialog(AimActivity.LEAVE_PICNIC_DIALOG);
			}
		});
		
		checkNetworkStatus();
		
		// Runs after checkNetworkStatus, which may have enabled the button. It keeps leaving off
		// until the member list arrives, because the leave dialog needs the adapter's owner to
		// compute isOwner.
		mLeavePicnicButton.setEnabled(false);
		createGuestListView();
    }
    
	/**
	 * Asks the conversation manager for the members. Called again after invites, each call
	 * replaces the list and, when members arrive, the adapter.
	 */
	private void createGuestListView() {
		if (mImServId != null) {
			GetIMServMembers.Listener guestListener = new GetIMServMembers.Listener() {
				@Override
				public void onCompleted(IMServMembersList imServMemberList) {
					mGuestArrayList = new ArrayList<UserProxy>();
					if (imServMemberList != null && imServMemberList.getIMServs() != null) {
						Iterator<IMServMember> itr = imServMemberList.getIMServs().iterator();
						while (itr.hasNext()) {
							IMServMember imsm = (IMServMember) itr.next();
							// Prefers the buddy-list entry for a member and falls back to a bare
							// proxy built from the member id.
							UserProxy userProxy = mBuddyListManager.getUser(imsm.getMember());
							if (userProxy == null) {
								userProxy = new UserProxy(imsm.getMember());
							}
							if (userProxy != null) {
								// The user's own entry, matched ignoring case, is replaced by a
								// proxy around the session's own info.
								if (Globals.getSession().getMyInfo().getAimId().equalsIgnoreCase(userProxy.getAimId())) {
									userProxy = new UserProxy(Globals.getSession().getMyInfo());
								}
								mGuestArrayList.add(userProxy);
								String memberType = imsm.getMemberType();
								// Owner type is matched ignoring case; if several members have it,
								// the last one wins.
								if (memberType != null && memberType.equalsIgnoreCase("owner")) {
									mOwnerUserProxy = userProxy;
								}
							}
						}
						
						// The adapter is rebuilt only when the response holds a member collection;
						// otherwise the old adapter stays on the list view.
						mAdapter = new GuestListAdapter(mContext, mGuestArrayList, mOwnerUserProxy);
						mGuestListView.setAdapter(mAdapter);
					}
					// Enabled even when the response was null, in which case the leave dialog may
					// compute isOwner as false.
					mLeavePicnicButton.setEnabled(true);
				}
			};
			mConversationManager.getImServMembersList(mImServId, guestListener);
		}
	}
	
	    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEventManager != null) {
	        mEventManager.removeEventListener(mNetworkEventListener);
	        mEventManager.removeEventListener(mBuddyListEventListener);
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// Add buddy dialog
			case AimActivity.ADD_BUDDY_DIALOG:
				
				dialog = Dialogs.createAddBuddyDialog(this, mContextIdentity, null);
				break;
			// Image picker dialog
			case AimActivity.SET_ICON_DIALOG:
	        	dialog = Dialogs.uploadPhotoDialog(this);
				break;
				
			// Leave group dialog
			case AimActivity.LEAVE_PICNIC_DIALOG : {
				// True only when the adapter's owner id equals the session user's id, ignoring
				// case; any null along the chain gives false.
				boolean isOwner = ((mAdapter != null) && (mAdapter.getOwner() != null)
						&& (Globals.getSession() != null)
						&& (Globals.getSession().getMyInfo() != null) 
						&& (mAdapter.getOwner() != null) && (mAdapter.getOwner().getAimId() != null) 
						&& (mAdapter.getOwner().getAimId().equalsIgnoreCase(Globals.getSession().getMyInfo().getAimId())));
				UserProxy picnicProxy = mBuddyListManager.getUser(mImServId);
				User picnicUser = null;
				if (picnicProxy != null) {
					picnicUser = picnicProxy.getUser();
				}
				dialog = Dialogs.createLeavePicnicDialog(this, picnicUser, isOwner, true);
				break;
			}
			// Edit group name dialog
			case AimActivity.EDIT_PICNIC_DIALOG :
			{
				String publishGroupName;
				
				publishGroupName = mEditPicnicName.getText().toString();
				dialog = Dialogs.createEditPicnicDialog(this, mImServId, publishGroupName, R.id.edit_picnic_name);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (mContextIdentity != null) {
			switch (id) {
				// Add buddy dialog
				case AimActivity.ADD_BUDDY_DIALOG:
					EditText screenn = (EditText) dialog.findViewById(R.id.add_buddy_screen_name);
					EditText nickn = (EditText) dialog.findViewById(R.id.add_buddy_name);
					screenn.setText(mContextIdentity.getUser().getAimId());
					nickn.setText(mContextIdentity.getUser().getNickname());
					break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// invite guests result
			if (requestCode == TabHostActivity.INVITE_GUEST_ACTIVITY) {
				if ((data != null) && (data.getExtras() != null)) {
					String inviteNamesStr = data.getExtras().getString("invite_names");
					if (!StringUtil.isNullOrEmpty(inviteNamesStr)) {
						String []inviteNamesArray = TextUtils.split(inviteNamesStr.trim(), ",");
						if (mConversationManager != null) {
							mConversationManager.invitePeopleToIMServ(mImServId, inviteNamesArray);
							// reload the guest list
							createGuestListView();
						}
					}
				}
			}
			else {
	        	// Gallery results supply a URI directly. Camera results supply a bitmap in the
	        	// "data" extra, which is inserted into the media store to get a URI. Any other
	        	// request code, or a failed insert, ends in the failure toast.
	        	Uri selectedImageUri = null;
	        	String selectedImageUrl = null;
	        	// picture picked from the media store
	        	if (requestCode == TabHostActivity.IMAGE_GALLERY_ACTIVITY) {
	        		selectedImageUri = data.getData();
	        	}
	        	// picture taken with the camera
	        	else if (requestCode == TabHostActivity.IMAGE_CAMERA_ACTIVITY) {
	        		Bitmap bm = (Bitmap) data.getExtras().get("data");
	        		String strUri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
	        		if (!StringUtil.isNullOrEmpty(strUri)) {
	        			selectedImageUri = Uri.parse(strUri);
	        		}
	    		}

	        	if (selectedImageUri != null) {
	        		onImagePickedHelper(selectedImageUri);
	        	}
	        	else if (!StringUtil.isNullOrEmpty(selectedImageUrl)) {
	        		onImagePickedHelper(selectedImageUrl);
	        	}
	        	else {
	        		Dialogs.showImageToast(this, getResources().getString(R.string.set_buddy_icon_failed), null, 1000);
	        	}        	
			}
		}
	}
	
	/**
	 * Decodes the image at the icon view's larger side, corrects its rotation, crops it square and
	 * shows it rounded. It then uploads the square bitmap. If decoding returns null, nothing is
	 * shown and no toast appears.
	 */
	private void onImagePickedHelper(Uri imageUri) {
		if (imageUri != null) {
	    	int thumbnailSize = Math.max(mBuddyIcon.getWidth(), mBuddyIcon.getHeight());
			
			Bitmap bmp = AIMUtils.getBitmap(this, imageUri, thumbnailSize);
			if (bmp != null) {
				Bitmap fixedRotatedBitmap = AIMUtils.getFixedRotatedBitmap(imageUri, bmp, mContext);
				Bitmap croppedSquarePicBitmap = AIMUtils.getSquareBitmap(fixedRotatedBitmap);
				mBuddyIcon.setImageBitmap(AIMUtils.getRoundedCornerBitmap(croppedSquarePicBitmap, 5f, 5f));
	    		mBuddyIcon.setBackgroundResource(android.R.color.transparent);
	    		uploadPicnicIconToServer(croppedSquarePicBitmap);
			}
		}
	}

	/**
	 * Loads the URL and, when a non-null image returns, displays it rounded and uploads it.
	 */
	private void onImagePickedHelper(String imageUrl) {
		if (imageUrl != null) {
			ImageLoader.load(imageUrl, new ImageLoader.Listener() {
			    @Override
			    public void onResult(String requestUrl, Bitmap image) {
					if (!StringUtil.isNullOrEmpty(requestUrl) && image != null) {
						mBuddyIcon.setImageBitmap(AIMUtils.getRoundedCornerBitmap(image, 5f, 5f));
			    		mBuddyIcon.setBackgroundResource(android.R.color.transparent);
			    		uploadPicnicIconToServer(image);
			    	}
			    }
			});
		}
	}
	
	/**
	 * Scales to 64x64 without filtering and encodes as JPEG at quality 90, then uploads the bytes
	 * under the group id; the result reaches mUploadCustomExpressionListener. A non-square image
	 * is stretched, which is why the URI path crops it square first.
	 */
	private void uploadPicnicIconToServer(Bitmap image) {
		if (image != null) {
			Bitmap scaledBmp = Bitmap.createScaledBitmap(image, 64, 64, false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			scaledBmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			UploadCustomExpression uploadCustomExpression = new UploadCustomExpression(mImServId, bytes.toByteArray(), mUploadCustomExpressionListener);
			uploadCustomExpression.execute();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId()) {
			case R.id.gr_menu_chat_with: {
				Intent conversationIntent = new Intent(this, ConversationActivity.class);
				conversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId",mContextIdentity.getUser().getUniqueId());
				MetricsApplication.pageview("Conversation History View (PV)");
				startActivity(conversationIntent);
				break;
			}
			case R.id.gr_menu_kick_user: {
				if (mOwnerUserProxy != null && mContextIdentity.getAimId().equalsIgnoreCase(mOwnerUserProxy.getAimId())) {
					Toast.makeText(this, GuestActivity.this.getResources().getString(R.string.cannot_kick_owner), Toast.LENGTH_LONG).show();
				}
				else {
					UserProxy picnicProxy = mBuddyListManager.getUser(mImServId);
					User fromPicnic = null;
					if (picnicProxy != null) {
						fromPicnic = picnicProxy.getUser();
					}
					User userToKick = null;
					if (mContextIdentity != null) {
						userToKick = mContextIdentity.getUser();
					}
						
					Dialogs.createKickUserDialog(this, fromPicnic, userToKick, mDialoglistener);
				}
				break;
			}
			default:
				handled = false;
		}
		return handled;
	}

	/**
	 * Shows the text as a long toast rather than as a dialog.
	 */
	public void resultTxtDialog(String aString) {
		Toast.makeText(this, aString, Toast.LENGTH_LONG).show();
	}
}
