/*
 * Lets the user pick contacts and then either open a one-to-one conversation or, with two or more
 * picked, create an IMServ group chat and invite them; share intents instead send their text or
 * image straight to the one contact tapped. Each picked contact is shown as a chip TextView in
 * mSmartInputContainer, with the mBuddyInput EditText kept as the container's last child, and
 * mSelectedContactList holds the same users in the order they were added. Text typed into that
 * input comes from a KeyboardView driven by mOnKeyboardActionListener, not the system keyboard,
 * and it filters the contact list adapter. Group creation runs in two steps: doPicnic calls
 * createIMServ, and mCreateIMServEventListener, registered in init, then uploads the optional
 * icon, sends the invites and opens ConversationActivity. onCreate must run setContentView, init,
 * createView and setupView in that order, because each step uses views or managers set up by the
 * one before.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.CreateIMServEvent;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.transactions.UploadCustomExpression;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.Comparatives;
import com.garrobex.mobile.aim.utils.MultilineStretchableRowLayout;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatSetupActivity extends MetricsActionBarActivity
{
	/**
	 * Values for mType; only NEW_CHAT lets a second chip reveal the picnic name and icon panel in
	 * addBuddyViewToContainer.
	 */
	public static final int NEW_CHAT = 0;
	public static final int INVITE_GUEST = 1;
	/**
	 * Extra with a comma-separated id list; "a, b" excludes the ids "a" and "b" once split and
	 * trimmed.
	 */
	public static final String EXTRA_EXCLUDE_NAMES = "exclude_names";
	public static final String GUEST_ICON_URL = "com.garrobex.mobile.aim.extra.GUEST_ICON_URL";
	public static final String GUEST_NAME = "com.garrobex.mobile.aim.extra.GUEST_NAME";

	public static final String extrasStatePackage = "aol.client.aim.conversation.buddys";

	// Views
	private MultilineStretchableRowLayout mSmartInputContainer;
	/**
	 * Hidden until two chips are present, and hidden again when the count drops back to one chip.
	 */
	private RelativeLayout mPicnicInputContainer;
	private EditText mBuddyInput;
	private ImageView mBuddyIcon;
	private TextView mEditPicnicName;
	private TextView mAddUser;

	// Layout configuration
	private LinearLayout.LayoutParams mBuddyLayoutParams;
	/**
	 * Pixels per dp, used to turn the input's 50dp minimum width into pixels.
	 */
	private float mDisplayScale;

	// User selection
	private Context mContext;
	private ListView mContactListView;
	private TextView mTextRefreshContacts;
	private Button mButtonRefreshContacts;
	private ContactListAdapter mContactListAdapter;
	/**
	 * Gates the icon and picnic-name taps; without it those taps do nothing.
	 */
	private boolean mSignedInViaAIM = false;
	/**
	 * Rebuilt from the buddy list by the filter methods and handed to the adapter after each pass.
	 */
	protected List<User> mContactList = new ArrayList<User>();
	/**
	 * Order matches the chips; the keyboard delete path drops the last entry together with the
	 * last chip.
	 */
	protected List<User> mSelectedContactList = new ArrayList<User>();
	/**
	 * Set when a delete on empty input highlights the last chip; the next delete then removes that
	 * chip.
	 */
	private boolean mLastBuddyViewInSelectedState = false;
	/**
	 * Users whose getAimId matches an entry are removed in initializeContactList.
	 */
	protected ArrayList<String> mExcludeNames = new ArrayList<String>();
	//--- This is the start chat button placed in the action bar
	private Button mButtonStartChatButton;

	// Avatar data
	private Bitmap mPicnicBitmap;

	// Managers
	private EventManager mEventManager;
	private ConversationManager mConversationManager;
	private BuddyListManager mBuddyListManager;

	// Chat setup settings
	private boolean mIsShare = false;
	/**
	 * Share payloads; set only in onCreate's share branches and forwarded as extras by doIM.
	 */
	private String mInitialMessageText = null;
	private Uri mInitialAttachmentUri = null;

	// Picnic settings
	private String mImServId;

	/**
	 * Used to hide the system soft keyboard after a selection.
	 */
	private InputMethodManager mImm;

	// When true, group chats are left out of the contact list
	protected boolean mBuddiesOnly = false;

	/**
	 * Only icon results whose URL matches this, ignoring case, are applied by mBuddyIconListener.
	 */
	private String mGuestIconUrl;

	// Listeners
	ImageLoader.Listener mBuddyIconListener = new ImageLoader.Listener()
	{

		@Override
		public void onResult(String requestUrl, Bitmap bmp)
		{
			// Drops late or unrelated results so that only the matching URL changes the icon.
			if (!StringUtil.isNullOrEmpty(requestUrl) && requestUrl.equalsIgnoreCase(mGuestIconUrl))
			{
				// Rounds the corners with a 5 by 5 radius before display, as onImagePickedHelper
				// also does.
				Bitmap bmpDrawable = AIMUtils.getRoundedCornerBitmap(bmp, 5.0f, 5.0f);
				mBuddyIcon.setImageBitmap(bmpDrawable);
				mBuddyIcon.setBackgroundResource(android.R.color.transparent);
			}
		}
	};

	// Listens to network events, so the inputs are enabled or disabled
	// when the connection state changes.
	EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>()
	{
		@Override
		public boolean onEvent(NetworkEvent e)
		{
			// Any network event re-reads the session's connected state and enables or disables the
			// inputs to match.
			checkNetworkStatus();
			return false;
		}
	};

	// return from creating IMServ
	private EventListener<CreateIMServEvent> mCreateIMServEventListener = new EventListener<CreateIMServEvent>()
	{
		@Override
		public boolean onEvent(CreateIMServEvent e)
		{
			// A null event is ignored; the return value is false on every path.
			if (e != null)
			{
				mImServId = e.getIMServId();

				// An empty id means creation failed; that path clears isStartButtonPressed so
				// Start can be tapped again.
				if (!StringUtil.isNullOrEmpty(mImServId))
				{
					// The icon is uploaded only now, because uploadPicnicIconToServer sends it
					// under mImServId.
					if (mPicnicBitmap != null)
					{
						uploadPicnicIconToServer(mPicnicBitmap);
					}
					// Each selected user's AimId is copied into the invite array in selection
					// order, so three chips give three invitees.
					String[] invitees = new String[mSelectedContactList.size()];
					for (int i = 0; i < mSelectedContactList.size(); i++)
					{
						invitees[i] = mSelectedContactList.get(i).getAimId();
					}

					mConversationManager.invitePeopleToIMServ(e.getIMServId(), invitees);

					Intent intent = new Intent(mContext, ConversationActivity.class);
					intent.putExtra("com.garrobex.mobile.aim.intent.extra.Message", "");
					intent.putExtra("com.garrobex.mobile.aim.intent.extra.FriendlyName", e.getIMServName());
					// Mark the conversation as a newly created group chat
					intent.putExtra("com.garrobex.mobile.aim.intent.extra.newgroupchatconversation", "1");
					// The IMServ id is passed both as ImServId and as UniqueId.
					intent.putExtra("com.garrobex.mobile.aim.intent.extra.ImServId", e.getIMServId());
					intent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", e.getIMServId());
					MetricsApplication.pageview("Conversation History View (PV)");
					// The activity finishes after starting the conversation, so Back does not
					// return to setup.
					startActivity(intent);
					((Activity) mContext).finish();
				}
				else
				{
					isStartButtonPressed = false;
					Toast.makeText(ChatSetupActivity.this, getResources().getString(R.string.group_chat_creation_error), Toast.LENGTH_LONG).show();
				}
			}

			return false;
		}
	};

	/**
	 * Picks which flow this screen serves; only NEW_CHAT shows the picnic panel.
	 */
	protected int mType = ChatSetupActivity.NEW_CHAT;

	/**
	 * Blocks repeat Start taps; set in onStartChatting and cleared only when the picnic name is
	 * rejected or group creation fails.
	 */
	boolean isStartButtonPressed = false;
	/**
	 * True after a contact that goes through the chip path is picked; filtering then keeps only
	 * buddy-list users that are neither isFacebook nor isGoogle. Cleared when only the input is
	 * left.
	 */
	private boolean isAIMUserSelectMode = false;

	/**
	 * Does nothing without a session; otherwise every input follows isConnected, so an offline
	 * user cannot select or edit.
	 */
	private void checkNetworkStatus()
	{
		if (Globals.getSession() != null)
		{
			boolean isOnline = Globals.getSession().isConnected();

			mBuddyIcon.setEnabled(isOnline);
			mBuddyIcon.setFocusable(isOnline);
			mBuddyIcon.setFocusableInTouchMode(isOnline);

			mEditPicnicName.setEnabled(isOnline);
			mEditPicnicName.setFocusable(isOnline);
			mEditPicnicName.setFocusableInTouchMode(isOnline);

			mContactListView.setEnabled(isOnline);
			mContactListView.setFocusable(isOnline);
			mContactListView.setFocusableInTouchMode(isOnline);

			if (mBuddyInput != null)
			{
				mBuddyInput.setEnabled(isOnline);
				mBuddyInput.setFocusable(isOnline);
				mBuddyInput.setFocusableInTouchMode(isOnline);
			}
		}
	}

	// OVERRIDES
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The intent decides the mode: plain-text share, image share, or a normal new chat with a
		// Start button.
		super.onCreate(savedInstanceState);

		// get the intent
		final Intent intent = getIntent();
		final String action = intent.getAction();
		final String type = intent.getType();

		// Check for shared content
		final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		// A text share needs non-empty EXTRA_TEXT; an empty one falls through to the later
		// branches.
		if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type) && !StringUtil.isNullOrEmpty(sharedText))
		{
			AIMUtils.styleAIMActionBarTitleWithHomeAsUp(this, getResources().getString(R.string.share_message));

			mIsShare = true;
			mInitialMessageText = sharedText;

		}
		else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/"))
		{
			AIMUtils.styleAIMActionBarTitleWithHomeAsUp(this, getResources().getString(R.string.share_picture));
			mIsShare = true;
			// Null if the intent has no EXTRA_STREAM; doIM then adds no attachment extra.
			mInitialAttachmentUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

		}
		else
		{
			// Only the non-share mode gets a Start button; in share mode a tap on a contact goes
			// straight to doIM.
			mButtonStartChatButton = AIMUtils.styleAIMActionBarWithHomeAsUpAndButton(this, R.string.new_chat, R.string.start, 
				new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The isStartButtonPressed check stops a second tap while creation is pending;
					// onStartChatting checks the selection count itself.
					if (mSmartInputContainer.getChildCount() > 0 && !isStartButtonPressed)
					{
						onStartChatting();
					}
				}
			});
			// Stays invisible until addBuddyViewToContainer adds the first chip.
			mButtonStartChatButton.setVisibility(View.INVISIBLE);

		}

		// Must come before init and createView, which look up views in this layout.
		setContentView(R.layout.activity_chat_setup);

		init();
		createView();
		setupView();

		MetricsApplication.pageview("Start a Chat View (PV)");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Home (the up arrow) just closes the screen.
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;

		// Dialog ids come from AimActivity; any other id returns null.
		switch (id)
		{
		case AimActivity.SET_ICON_DIALOG:
			dialog = Dialogs.uploadPhotoDialog(this);
			break;
		case AimActivity.NEW_PICNIC_DIALOG:
			// The picnic dialog is seeded with the current name and told which view
			// (edit_picnic_name) receives the result.
			dialog = Dialogs.createNewPicnicDialog(this, null, mEditPicnicName.getText().toString(), R.id.edit_picnic_name);
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Canceled or failed picks are ignored without any message.
		if (resultCode == Activity.RESULT_OK)
		{
			Uri selectedImageUri = null;
			String selectedImageUrl = null;
			if (requestCode == TabHostActivity.IMAGE_GALLERY_ACTIVITY)
			{
				// The gallery returns the image as a content uri.
				selectedImageUri = data.getData();
			}
			else if (requestCode == TabHostActivity.IMAGE_CAMERA_ACTIVITY)
			{
				// Grab the bitmap and store it in a temporary location
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				// The camera thumbnail is saved to MediaStore to obtain a uri; insertImage returns
				// null on failure, which leaves the uri null.
				String strUri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);

				if (!StringUtil.isNullOrEmpty(strUri))
				{
					selectedImageUri = Uri.parse(strUri);
				}
			}
			// Without a uri, the url path is tried next, and a failure toast shows for 1000 when
			// that is empty too.
			if (selectedImageUri != null)
			{
				onImagePickedHelper(selectedImageUri);
			}
			else
			{
				// Try selectedImageUrl
				if (!StringUtil.isNullOrEmpty(selectedImageUrl))
				{
					onImagePickedHelper(selectedImageUrl);
				}
				else
				{
					// Toast to show fail message
					Dialogs.showImageToast(this, getResources().getString(R.string.set_buddy_icon_failed), null, 1000);
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes both listeners so the session's EventManager stops calling into this finished
		// activity.
		super.onDestroy();

		if (mEventManager != null)
		{
			mEventManager.removeEventListener(mNetworkEventListener);
			mEventManager.removeEventListener(mCreateIMServEventListener);
		}
	}

	// INITIALIZATION
	private void init()
	{
		mContext = this;

		// Only an identity whose isAIM is true enables icon and name editing.
		IdentityManager im = Globals.getSession().getIdentityManager();
		if (im != null)
		{
			IdentityPreference ipref = im.getCurrentIdentity();
			if (ipref != null)
			{
				if (ipref.isAIM())
				{
					mSignedInViaAIM = true;
				}
			}
		}

		// Get managers from session.
		mEventManager = Globals.getSession().getEventManager();
		mConversationManager = Globals.getSession().getConversationManager();
		mBuddyListManager = Globals.getSession().getBuddyListManager();

		// Registered here and removed in onDestroy; events may arrive at any time after this.
		mEventManager.addEventListener(mNetworkEventListener);
		mEventManager.addEventListener(mCreateIMServEventListener);

		// Buddy layout parameters
		mDisplayScale = getResources().getDisplayMetrics().density;

		// Create the input manager
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Views are wired in order: the input is added before registerEditText because that call sets
	 * listeners on mBuddyInput.
	 */
	private void createView()
	{
		// Get buddy layout reference
		mSmartInputContainer = (MultilineStretchableRowLayout) findViewById(R.id.smart_input_container);
		// Tapping empty space in the chip area focuses the input and opens the custom keyboard.
		mSmartInputContainer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mBuddyInput != null)
				{
					mBuddyInput.requestFocus();
					mBuddyInput.setCursorVisible(true);
					showCustomKeyboard(v);
				}
			}
		});

		addBuddyInputViewToContainer();

		// Loads the letter layout first; the symbol layout is swapped in by onKey.
		createCustomKeyboard(this, R.id.keyboardview, R.xml.qwerty, R.xml.symbols);
		registerEditText(mBuddyInput);
		// Add user button
		mAddUser = (TextView) findViewById(R.id.add_user);
		mAddUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Turns the typed text into an ad-hoc User, which becomes a chip just like a
				// picked contact.
				String userNameToAdd = mBuddyInput.getText().toString();

				// Remove all spaces in the text. This will make sure that
				// text like 999 999 9999 is treated as 9999999999
				userNameToAdd = userNameToAdd.replaceAll(" ", "");

				// add country code
				if (userNameToAdd.length() == 10 && TextUtils.isDigitsOnly(userNameToAdd))
				{
					// A 10-digit entry gets a "+1" prefix: "999 999 9999" becomes "9999999999" and
					// then "+19999999999"; 11 digits or any non-digit leaves it unchanged.
					userNameToAdd = "+1" + userNameToAdd;
				}
				// The new User has only its AimId set, so its chip shows whatever getLabel derives
				// from that.
				User userToAdd = new User();
				userToAdd.setAimId(userNameToAdd);
				TextView userView = createSelectedBuddyView(userToAdd);
				addBuddyViewToContainer(userView);
				mSelectedContactList.add(userToAdd);
				// Refreshes the list so the search text clears from the filter.
				showFilteredContactListBasedonAIMMode(null);
				mAddUser.setVisibility(View.INVISIBLE);
				hideKeyboardAndSetFocus();
			}
		});

		// Get picnic icon containter
		mPicnicInputContainer = (RelativeLayout) findViewById(R.id.picnic_input_container);

		// Get buddy icon reference
		mBuddyIcon = (ImageView) findViewById(R.id.buddy_icon);
		mBuddyIcon.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The picnic icon can only be changed by a user whose identity isAIM.
				if (!mSignedInViaAIM)
				{
					return;
				}

				// With a camera, a dialog offers camera or gallery; without one, the gallery opens
				// directly, and the result returns through onActivityResult.
				if (Globals.sHasCamera)
				{
					showDialog(AimActivity.SET_ICON_DIALOG);
				}
				else
				{
					AIMUtils.selectPicturesFromMediaStore(ChatSetupActivity.this, TabHostActivity.IMAGE_GALLERY_ACTIVITY, null);
				}
			}
		});

		// Get picnic name view
		mEditPicnicName = (TextView) findViewById(R.id.edit_picnic_name);
		mEditPicnicName.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// A touch on the name field first closes the custom keyboard so it does not cover
				// the dialog.
				if (isCustomKeyboardVisible())
				{
					hideCustomKeyboard();
				}
				if (mSignedInViaAIM)
				{
					showDialog(AimActivity.NEW_PICNIC_DIALOG);
				}

				// Returning false lets the view handle the touch as usual.
				return false;
			}
		});

		// Create the contact list view
		mContactListView = (ListView) findViewById(R.id.contact_list);

		// Create error view
		mTextRefreshContacts = (TextView) findViewById(R.id.text_error_getting_contact_list);
		mTextRefreshContacts.setText(R.string.refresh_contact_list_msg);

		// Create the refresh button
		mButtonRefreshContacts = (Button) findViewById(R.id.button_refresh_contact_list);
		// Retries loading after the buddy list was missing: hides the message and rebuilds through
		// setupView.
		mButtonRefreshContacts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTextRefreshContacts.setVisibility(View.GONE);
				setupView();
			}
		});

		if (mIsShare)
		{
			// In share mode the hint is replaced and the add-user option is hidden, since only a
			// single existing contact can be picked.
			getBuddyInputView().setHint(R.string.share_hint);
			mAddUser.setVisibility(View.GONE);
		}
	}

	private void showFilteredContactListBasedonAIMMode(String filterString)
	{
		// In AIM select mode, only non-Facebook, non-Google buddies that are not yet selected are
		// listed; otherwise the full filter applies.
		if (isAIMUserSelectMode)
		{
			showOnlyAIMContactList();
			filterSelectedAIMUsers(filterString);
		}
		else
		{
			showFilteredContactList(filterString);
		}
	}

	/**
	 * @param user
	 */
	public void onUserSelected(User user)
	{
		// Shares, isFacebook, isGoogle and IMServ contacts open a conversation at once; every
		// other contact becomes a chip for a possible group.
		if (mIsShare || user.isFacebook() || user.isGoogle() || user.isIMServ())
		{
			isAIMUserSelectMode = false;
			doIM(user);
		}
		else
		{
			isAIMUserSelectMode = true;
			TextView userView = createSelectedBuddyView(user);
			addBuddyViewToContainer(userView);
			mSelectedContactList.add(user);
			showFilteredContactListBasedonAIMMode(null);
			mAddUser.setVisibility(View.INVISIBLE);

			// Hides the system keyboard once a contact is picked, using the input's window token.
			if (mImm != null && mBuddyInput != null)
			{
				mImm.hideSoftInputFromWindow(mBuddyInput.getApplicationWindowToken(), 0);
			}
		}
	}

	/**
	 * Rebuilds the list, then reapplies the network state to the views.
	 */
	private void setupView()
	{
		createContactListView();
		checkNetworkStatus();
	}

	private void createContactListView()
	{
		// Exclusions must be loaded before the contact list, which removes them.
		initializeExcludeNamesList();
		initializeContactList();

		// A new adapter is made on every call, including each refresh tap.
		if (mContactList != null)
		{
			sortContacts();
			mContactListAdapter = new ContactListAdapter(this, mContactList);
			mContactListView.setAdapter(mContactListAdapter);
		}

	}

	private void initializeExcludeNamesList()
	{
		Bundle b = getIntent().getExtras();
		if (b != null && mExcludeNames != null)
		{
			String exludeNames = b.getString(EXTRA_EXCLUDE_NAMES);

			if (!StringUtil.isNullOrEmpty(exludeNames))
			{
				// Blank pieces such as the one in "a,,b" are skipped, and the rest are trimmed.
				String arrName[] = exludeNames.split(",");
				for (String str : arrName)
				{
					if (!StringUtil.isNullOrEmpty(str))
					{
						mExcludeNames.add(str.trim());
					}
				}
			}
		}
	}

	/**
	 * Loads buddy users plus IMServ groups (unless mBuddiesOnly), removes excluded ids, and
	 * toggles the error views by whether a buddy list exists.
	 */
	private void initializeContactList()
	{
		BuddyListProxy buddyList = mBuddyListManager.getBuddyList();

		if (buddyList != null)
		{
			// Default behavior is to just show AIM contact list
			mContactList = buddyList.getBuddyListUsers();

			if (!mBuddiesOnly)
			{
				// IMServ groups are appended from last to first; callers sort the list afterwards.
				List<User> s = buddyList.getImServList();

				for (int i = s.size() - 1; i >= 0; i--)
					mContactList.add(s.get(i));
			}

			// Remove all users in the exclude list
			if (mExcludeNames != null && mExcludeNames.size() > 0)
			{
				int totalContacts = mContactList != null ? mContactList.size() : 0;
				// Walks backwards so removals do not shift entries that are still to be checked.
				for (int i = totalContacts - 1; i >= 0; i--)
				{
					User u = mContactList.get(i);
					if (u != null && mExcludeNames.contains(u.getAimId()))
					{
						mContactList.remove(u);
					}
				}
			}

			mTextRefreshContacts.setVisibility(View.GONE);
			mButtonRefreshContacts.setVisibility(View.GONE);
		}
		else
		{
			// Buddy list not available, display error msg and button
			mTextRefreshContacts.setVisibility(View.VISIBLE);
			// With no buddy list, mContactList keeps its previous contents and the retry controls
			// are shown.
			mButtonRefreshContacts.setVisibility(View.VISIBLE);
		}
	}

	// BUDDY SELECTION
	public void sortContacts()
	{
		// A null list is left alone; otherwise the list is sorted in place with
		// Comparatives.UserComparable.
		if (mContactList != null)
		{
			Collections.sort(mContactList, new Comparatives.UserComparable());
		}
	}

	/**
	 * Returns null for a null user, and addBuddyViewToContainer then adds nothing.
	 */
	private TextView createSelectedBuddyView(User user)
	{
		if (user == null)
		{
			return null;
		}

		final TextView buddyTextView = new TextView(mContext);
		buddyTextView.setBackgroundResource(R.drawable.chat_with);
		buddyTextView.setTextColor(Color.WHITE);

		// 18sp when Globals.sUseLargerFont is set, else 16sp.
		buddyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 18 : 16));
		buddyTextView.setTypeface(Globals.sAdelleSans_SemiBold);

		buddyTextView.setEllipsize(TextUtils.TruncateAt.END);
		buddyTextView.setSingleLine(true);
		buddyTextView.setText(user.getLabel());
		// The tag carries the User so the click handler can remove it from mSelectedContactList.
		buddyTextView.setTag(user);
		buddyTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_offline, 0);
		buddyTextView.setCompoundDrawablePadding(10);

		final TextView v = buddyTextView;
		// Tapping a selected buddy removes it
		buddyTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				// Tapping a chip removes it; the counts include the input. One child means no
				// chips are left, so the state resets; two children means one chip is left, so the
				// picnic panel hides.
				User objUser = (User) clickedView.getTag();
				mSelectedContactList.remove(objUser);
				mSmartInputContainer.removeView(v);
				if (mSmartInputContainer.getChildCount() == 1)
				{
					isAIMUserSelectMode = false;
					mBuddyInput.setHint(R.string.type_or_tap_name);
					mBuddyInput.setCursorVisible(false);
					mButtonStartChatButton.setVisibility(View.INVISIBLE);
				}
				else if (mSmartInputContainer.getChildCount() == 2)
				{
					mPicnicInputContainer.setVisibility(View.GONE);
					getSupportActionBar().setTitle(R.string.new_chat);
				}

			}

		});

		return buddyTextView;
	}

	/**
	 * The input is taken out, the chip appended, and the input re-added, so the input stays last.
	 */
	private void addBuddyViewToContainer(TextView buddyView)
	{
		if (buddyView != null)
		{
			removeBuddyInputViewFromContainer();
			mSmartInputContainer.addView(buddyView, getBuddyLayoutParams());

			// The count here is chips only, because the input is out: [A] gives 1, so no panel;
			// [A, B] gives 2, so the picnic panel and title appear.
			if ((mSmartInputContainer.getChildCount() > 1) && (mType == NEW_CHAT))
			{
				mPicnicInputContainer.setVisibility(View.VISIBLE);
				getSupportActionBar().setTitle(R.string.new_picnic);
			}
			// The first chip reveals Start.
			mButtonStartChatButton.setVisibility(View.VISIBLE);
			addBuddyInputViewToContainer();
		}
	}

	/**
	 * On a delete with empty input, highlights the chip just before the input.
	 */
	private void selectLastBuddyView()
	{
		// We have to check the count, because we know that
		// the last child will always be the EditText for creating new buddy
		int childCount = mSmartInputContainer.getChildCount();
		if (!mLastBuddyViewInSelectedState && childCount > 1)
		{
			// Index childCount - 2 skips the trailing input: with [A, B, input], B at index 1 is
			// highlighted.
			View lastBuddyView = mSmartInputContainer.getChildAt(childCount - 2);
			if (lastBuddyView instanceof TextView)
			{
				TextView buddyView = (TextView) lastBuddyView;
				buddyView.setSelected(true);
				mLastBuddyViewInSelectedState = true;
				mBuddyInput.setCursorVisible(false);
			}
		}
	}

	/**
	 * Reverses selectLastBuddyView when editing resumes; does nothing if no chip is highlighted.
	 */
	private void unselectLastBuddyView()
	{
		int childCount = mSmartInputContainer.getChildCount();
		if (mLastBuddyViewInSelectedState && childCount > 1)
		{
			View lastBuddyView = mSmartInputContainer.getChildAt(childCount - 2);
			if (lastBuddyView instanceof TextView)
			{
				TextView buddyView = (TextView) lastBuddyView;
				buddyView.setSelected(false);
				mLastBuddyViewInSelectedState = false;
				mBuddyInput.setCursorVisible(true);
			}
		}
	}

	/**
	 * Removes only the chip view; the onKey caller drops the matching mSelectedContactList entry.
	 */
	private void deleteLastBuddyView()
	{
		int childCount = mSmartInputContainer.getChildCount();
		if (childCount > 1)
		{
			View lastBuddy = mSmartInputContainer.getChildAt(childCount - 2);
			if (lastBuddy instanceof TextView)
			{
				mSmartInputContainer.removeViewAt(childCount - 2);

			}

			// The count is read again after removal to decide whether to reset the screen or hide
			// the picnic panel.
			childCount = mSmartInputContainer.getChildCount();
			if (childCount == 1)
			{
				isAIMUserSelectMode = false;
				mBuddyInput.setHint(R.string.type_or_tap_name);
				mBuddyInput.setCursorVisible(false);
				mButtonStartChatButton.setVisibility(View.INVISIBLE);
			}
			else if (childCount == 2)
			{
				mPicnicInputContainer.setVisibility(View.GONE);
				getSupportActionBar().setTitle(R.string.new_chat);
			}
		}
	}

	/**
	 * Creates the input once, then on every call resets its hint, text and cursor, so each re-add
	 * starts empty.
	 */
	private EditText getBuddyInputView()
	{
		if (mBuddyInput == null)
		{
			mBuddyInput = new EditText(mContext);
			mBuddyInput.setBackgroundColor(getResources().getColor(R.color.white));
			mBuddyInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Globals.sUseLargerFont ? 17 : 15));
			mBuddyInput.setHorizontallyScrolling(true);
			mBuddyInput.setMaxLines(1);
			// The minimum width is 50dp in pixels, rounded: at density 2.0, (int)(100 + 0.5) =
			// 100.
			mBuddyInput.setMinWidth((int) (50 * mDisplayScale + 0.5f));
			mBuddyInput.setSingleLine(true);
			mBuddyInput.setCursorVisible(false);
			mBuddyInput.setGravity(android.view.Gravity.LEFT);
			mBuddyInput.setHintTextColor(getResources().getColor(R.color.aim_dark_grey));
			// Add text watch to listen to changes.

			mBuddyInput.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// The adapter is null until createContactListView runs, so early text changes
					// skip filtering.
					if (mContactListAdapter != null)
					{
						showFilteredContactListBasedonAIMMode(mBuddyInput.getText().toString());

						// The label reads the add_user string followed by the text in quotes, e.g.
						// for "bob" the add_user string then " 'bob'".
						String missingStr = mContext.getResources().getString(R.string.add_user) + " '" + mBuddyInput.getText() + "'";
						if (!mIsShare)
						{
							mAddUser.setText(missingStr);
							mAddUser.setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
		}
		// Reset the input view
		mBuddyInput.setHint(R.string.type_or_tap_name);
		// Clearing the text also fires onTextChanged once the adapter exists.
		mBuddyInput.setText("");
		mBuddyInput.setCursorVisible(true);
		return mBuddyInput;
	}

	private LinearLayout.LayoutParams getBuddyLayoutParams()
	{
		if (mBuddyLayoutParams == null)
		{
			// One LayoutParams instance is shared by every chip and the input.
			mBuddyLayoutParams = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return mBuddyLayoutParams;
	}

	private void addBuddyInputViewToContainer()
	{
		mBuddyInput = getBuddyInputView();

		// The hint is shown only while the container is empty; once chips are present it is
		// cleared.
		if (mSmartInputContainer.getChildCount() > 0)
		{
			mBuddyInput.setHint("");
		}

		mSmartInputContainer.addView(mBuddyInput, getBuddyLayoutParams());
	}

	private void removeBuddyInputViewFromContainer()
	{
		int childCount = mSmartInputContainer.getChildCount();
		if (childCount > 0)
		{
			// Only a trailing EditText is removed, so a trailing chip is never dropped by mistake.
			View lastView = mSmartInputContainer.getChildAt(childCount - 1);
			if (lastView instanceof EditText)
			{
				mSmartInputContainer.removeViewAt(childCount - 1);
			}
		}
	}

	// // BUDDY FILTERING
	protected void showFilteredContactList(String filterString)
	{
		// Rebuilds from the buddy list each time, so successive filters do not narrow an already
		// filtered list.
		initializeContactList();
		// Remove the ones selected before.
		if ((mContactList != null) && (mSelectedContactList.size() > 0))
		{
			// Selected users are dropped by identity (==), at most one match per selected user.
			for (int i = 0; i < mSelectedContactList.size(); i++)
			{
				User selectedUser = mSelectedContactList.get(i);
				for (int j = 0; j < mContactList.size(); j++)
					if (selectedUser == mContactList.get(j))
					{
						mContactList.remove(j);
						break;
					}
			}

		}

		// The match is a case-insensitive substring: "Bo" keeps a user whose nickname is "bob".
		// IMServ entries are matched on their unique id only.
		if (!StringUtil.isNullOrEmpty(filterString))
		{

			filterString = filterString.toLowerCase();
			// Runs backwards so removal by index stays correct.
			for (int i = mContactList.size() - 1; i >= 0; i--)
			{
				User user = mContactList.get(i);

				if (!user.isIMServ())
				{
					if (!user.getAimId().toLowerCase().contains(filterString) && !user.getNickname().toLowerCase().contains(filterString)
							&& !user.getDisplayId().toLowerCase().contains(filterString))
					{
						mContactList.remove(i);
					}
				}
				else
				{
					if (!user.getUniqueId().toLowerCase().contains(filterString))
					{
						mContactList.remove(i);
					}
				}

			}
		}

		sortContacts();
		mContactListAdapter.updateAdapterList(mContactList);
		mContactListAdapter.notifyDataSetChanged();
	}

	/**
	 * If the buddy list is missing, the current mContactList is filtered instead. IMServ groups
	 * are never added here.
	 */
	protected void showOnlyAIMContactList()
	{
		BuddyListProxy buddyList = mBuddyListManager.getBuddyList();

		if (buddyList != null)
		{
			// Default: just show buddy list
			mContactList = buddyList.getBuddyListUsers();
		}
		int totalContacts = mContactList != null ? mContactList.size() : 0;
		for (int i = totalContacts - 1; i >= 0; i--)
		{
			User u = mContactList.get(i);
			if (u != null)
			{
				if (u.isFacebook() || u.isGoogle())
				{
					mContactList.remove(u);
				}

			}
		}
		sortContacts();
		mContactListAdapter.updateAdapterList(mContactList);
		mContactListAdapter.notifyDataSetChanged();
	}

	/**
	 * Unlike showFilteredContactList, selected users are removed using contains (equals), not ==.
	 */
	protected void filterSelectedAIMUsers(String filterString)
	{

		int totalContacts = mContactList != null ? mContactList.size() : 0;
		for (int i = totalContacts - 1; i >= 0; i--)
		{
			User u = mContactList.get(i);
			if (u != null)
			{
				if (mSelectedContactList.contains(u))
				{
					mContactList.remove(u);
				}

			}
		}

		if (!StringUtil.isNullOrEmpty(filterString))
		{

			filterString = filterString.toLowerCase();
			for (int i = mContactList.size() - 1; i >= 0; i--)
			{
				User user = mContactList.get(i);

				// Matches on AimId, nickname or display id, ignoring case; there is no IMServ
				// branch because showOnlyAIMContactList adds none.
				if (!user.getAimId().toLowerCase().contains(filterString) && !user.getNickname().toLowerCase().contains(filterString)
						&& !user.getDisplayId().toLowerCase().contains(filterString))
				{
					mContactList.remove(i);
				}
			}
		}

		sortContacts();
		mContactListAdapter.updateAdapterList(mContactList);
		mContactListAdapter.notifyDataSetChanged();
	}

	// CONVERSATION / PICNIC START

	private void onStartChatting()
	{
		// With no selection nothing happens; exactly one user opens a direct conversation, and two
		// or more create a picnic.
		int buddyCount = mSelectedContactList.size();

		if (buddyCount >= 1)
		{
			isStartButtonPressed = true;

			if (buddyCount == 1)
			{
				doIM(mSelectedContactList.get(0));
			}
			else
			{
				doPicnic();
			}
		}
	}

	/**
	 * Passes the user's unique id and any share payload, then finishes this screen.
	 */
	private void doIM(User user)
	{
		if (user != null)
		{
			MetricsApplication.event("Conversation History - Enter From : Start a Chat");
			Intent intent = new Intent(mContext, ConversationActivity.class);
			// The uniquId as extra id
			intent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", user.getUniqueId());

			if (!StringUtil.isNullOrEmpty(mInitialMessageText))
			{
				intent.putExtra("com.garrobex.mobile.aim.intent.extra.MessageInitialText", mInitialMessageText);
			}

			if (mInitialAttachmentUri != null)
			{
				intent.putExtra("com.garrobex.mobile.aim.intent.extra.InitialAttachmentUri", mInitialAttachmentUri);
			}

			MetricsApplication.pageview("Conversation History View (PV)");
			startActivity(intent);
			((Activity) mContext).finish();
		}
	}

	/**
	 * Requires a name of at least two characters: "" and "A" are rejected with a toast and Start
	 * is re-armed, while "AB" calls createIMServ, whose result arrives through
	 * mCreateIMServEventListener.
	 */
	private void doPicnic()
	{
		if (mSelectedContactList.size() > 1)
		{
			String picnicName = mEditPicnicName.getText().toString();

			if (StringUtil.isNullOrEmpty(picnicName))
			{
				isStartButtonPressed = false;
				Toast.makeText(mContext, getResources().getString(R.string.please_enter_a_name_for_your_group_chat), Toast.LENGTH_LONG).show();
			}
			else if (picnicName.length() < 2)
			{
				isStartButtonPressed = false;
				Toast.makeText(mContext, getResources().getString(R.string.picnic_name_too_short), Toast.LENGTH_LONG).show();
			}
			else
			{
				// Call IMServ api. The result comes back through the
				// create IMServ event listener.
				mConversationManager.createIMServ(picnicName);
			}
		}
	}

	private void uploadPicnicIconToServer(Bitmap img)
	{
		if (img != null)
		{
			// The icon is scaled to 64x64 without filtering and then JPEG-compressed at quality
			// 90.
			Bitmap resized = Bitmap.createScaledBitmap(img, 64, 64, false);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			resized.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			byte[] imageData = bytes.toByteArray();

			// Sent under the IMServ id set by the creation event, so it must run after that event.
			UploadCustomExpression upload = new UploadCustomExpression(mImServId, imageData);
			upload.execute();
		}
	}

	@SuppressWarnings("deprecation")
	private void onImagePickedHelper(Uri uri)
	{
		if (uri != null)
		{
			// Load image from uri at the max icon size.
			int maxSize = Math.max(mBuddyIcon.getWidth(), mBuddyIcon.getHeight());
			// The load is bounded by the icon view's larger side.
			Bitmap bmp = AIMUtils.getBitmap(this, uri, maxSize);
			if (bmp != null)
			{
				Bitmap bmpDrawable = AIMUtils.getRoundedCornerBitmap(bmp, 5.0f, 5.0f);
				mBuddyIcon.setImageBitmap(bmpDrawable);
				mBuddyIcon.setBackgroundResource(android.R.color.transparent);
				// The unrounded bitmap is kept for upload; only the displayed copy has rounded
				// corners.
				mPicnicBitmap = bmp;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void onImagePickedHelper(final String url)
	{
		if (url != null)
		{
			// Load image from url at the max icon size.
			int maxSize = Math.max(mBuddyIcon.getWidth(), mBuddyIcon.getHeight());

			final String imageUrl = url;

			// Loads asynchronously; only a result for the same URL, ignoring case, is applied and
			// stored.
			ImageLoader.load(url, maxSize, maxSize, new ImageLoader.Listener()
			{

				@Override
				public void onResult(String requestUrl, Bitmap bmp)
				{
					if (!StringUtil.isNullOrEmpty(requestUrl) && requestUrl.equalsIgnoreCase(imageUrl))
					{
						Bitmap bmpDrawable = AIMUtils.getRoundedCornerBitmap(bmp, 5.0f, 5.0f);
						mBuddyIcon.setImageBitmap(bmpDrawable);
						mBuddyIcon.setBackgroundResource(android.R.color.transparent);
						mPicnicBitmap = bmp;
					}
				}
			});
		}
	}

	private void hideKeyboardAndSetFocus()
	{
		if (mImm != null && mBuddyInput != null)
		{
			// Hides the system keyboard but keeps focus on the input for further typing.
			mImm.hideSoftInputFromWindow(mBuddyInput.getApplicationWindowToken(), 0);
			mBuddyInput.requestFocus();
		}
	}

	/**
	 * State for the in-activity keyboard that replaces the system keyboard for mBuddyInput.
	 */
	private KeyboardView mKeyboardView;
	/** The key layout to be used **/
	private Keyboard keyboard;

	private Activity mHostActivity;

	/**
	 * Layout ids kept so onKey and onConfigurationChanged can rebuild the letter or symbol
	 * keyboard.
	 */
	int layoutid, layoutSymbol;

	/**
	 * Shift state; only letters are uppercased while it is true.
	 */
	boolean caps = false;

	/**
	 * Create a custom keyboard, that uses the KeyboardView (with resource id
	 * <var>viewid</var>) of the <var>host</var> activity, and load the keyboard
	 * layout from xml file <var>layoutid</var>, with symbols from
	 * <var>layoutSymbol</var>.
	 **/
	void createCustomKeyboard(Activity host, int viewid, int layoutid, int layoutSymbol)
	{
		mHostActivity = host;

		this.layoutid = layoutid;
		this.layoutSymbol = layoutSymbol;

		mKeyboardView = (KeyboardView) mHostActivity.findViewById(viewid);
		// Starts on the letter layout.
		keyboard = new Keyboard(mHostActivity, layoutid);
		mKeyboardView.setKeyboard(keyboard);
		mKeyboardView.setPreviewEnabled(false); // NOTE Do not show the preview
		// Install the key handler
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);

		// Keeps the system keyboard from appearing alongside the custom one.
		mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/** Returns whether the CustomKeyboard is visible. **/
	public boolean isCustomKeyboardVisible()
	{
		// Only VISIBLE counts, so GONE and INVISIBLE both report false.
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Make the CustomKeyboard visible, and hide the system keyboard for view v.
	 **/
	public void showCustomKeyboard(View v)
	{
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		// Hides any system keyboard tied to the view's window.
		if (v != null)
			((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** Make the CustomKeyboard invisible. **/
	public void hideCustomKeyboard()
	{
		// GONE removes the keyboard from layout, so the list below can use that space.
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setEnabled(false);

	}

	/**
	 * Register <var>edittext</var> for using this custom keyboard.
	 * 
	 * @param edittext
	 *            The EditText that registers to the custom keyboard.
	 */
	public void registerEditText(EditText edittext)
	{

		// Make the custom keyboard appear on click
		edittext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap opens the keyboard and clears any chip highlight, so the next delete edits
				// text again.
				showCustomKeyboard(v);
				unselectLastBuddyView();
				mBuddyInput.setCursorVisible(true);
			}
		});

		edittext.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mBuddyInput.requestFocus();
				mBuddyInput.setCursorVisible(true);
				// Returning false lets the click listener still fire after focus is taken.
				return false;
			}
		});

		// Turn off suggestions for the input
		edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

	}

	private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener()
	{

		@Override
		public void onKey(int primaryCode, int[] keyCodes)
		{
			// Keys always edit mBuddyInput at its selection start, whatever view registered.
			Editable editable = mBuddyInput.getText();
			int start = mBuddyInput.getSelectionStart();

			// -3 and -4 both hide the keyboard; -1 toggles shift, -2 and -222 swap layouts, and
			// delete and other codes edit the text.
			if (primaryCode == -3)
			{
				hideCustomKeyboard();
			}
			else if (primaryCode == -1)
			{
				caps = !caps;
				// Sets shift on the current layout and redraws so the key labels change case.
				keyboard.setShifted(caps);
				mKeyboardView.invalidateAllKeys();
			}
			else if (primaryCode == -4)
			{
				// If 'done' button is pressed, close the keyboard
				hideCustomKeyboard();
			}
			else if (primaryCode == Keyboard.KEYCODE_DELETE)
			{

				// On empty input the first delete highlights the last chip, the second removes it
				// and the last selected user, then refreshes the list.
				if (editable.length() < 1)
				{
					if (mLastBuddyViewInSelectedState)
					{
						// there is item in seleted stated. press delete again to remove it
						deleteLastBuddyView();
						mLastBuddyViewInSelectedState = false;
						if (mSelectedContactList.size() > 0)
						{
							mSelectedContactList.remove(mSelectedContactList.size() - 1);
						}
						showFilteredContactListBasedonAIMMode(null);
					}
					else
					{
						selectLastBuddyView();
					}

				}
				else
				{
					// With text, deletes the character before the cursor; at position 0 nothing is
					// deleted.
					if (editable != null && start > 0)
						editable.delete(start - 1, start);
				}

			}
			else if (primaryCode == -2)
			{
				// Switch to the symbols layout
				caps = false;
				// The symbol layout starts unshifted.
				keyboard = new Keyboard(mHostActivity, layoutSymbol);
				mKeyboardView.setKeyboard(keyboard);
			}
			else if (primaryCode == -222)
			{
				// Switch back to the letters layout
				keyboard = new Keyboard(mHostActivity, layoutid);
				// A fresh letter layout is built; caps stays false after leaving the symbol
				// layout.
				mKeyboardView.setKeyboard(keyboard);
			}
			else
			{
				// Typing unselects a highlighted chip only when the input already has text.
				if (editable.length() > 0)
				{
					unselectLastBuddyView();
				}
				char code = (char) primaryCode;
				// The key code is cast to a char and uppercased only if it is a letter and caps is
				// on; caps stays on after the key.
				if (Character.isLetter(code) && caps)
				{
					code = Character.toUpperCase(code);
				}
				editable.insert(start, Character.toString(code));

			}

		}

		@Override
		public void onPress(int arg0)
		{
		}

		@Override
		public void onRelease(int primaryCode)
		{
		}

		@Override
		public void onText(CharSequence text)
		{
		}

		@Override
		public void swipeDown()
		{
		}

		@Override
		public void swipeLeft()
		{
		}

		@Override
		public void swipeRight()
		{
		}

		@Override
		public void swipeUp()
		{
		}

	};

	@Override
	public void onBackPressed()
	{
		// override the method to check if the keyboard is shown, if it yes, hide
		// the keyboard
		if (isCustomKeyboardVisible())
		{
			// Back closes the custom keyboard first, and the screen only on the next press.
			hideCustomKeyboard();
		}
		else
		{
			this.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// After a configuration change the keyboard is hidden and reset to the unshifted letter
		// layout.
		hideCustomKeyboard();
		caps = false;

		keyboard = new Keyboard(mHostActivity, layoutid);
		mKeyboardView.setKeyboard(keyboard);
	}

}
