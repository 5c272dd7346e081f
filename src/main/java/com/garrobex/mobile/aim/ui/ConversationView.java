/*
 * Runs the chat screen for one buddy or group conversation. It is a LinearLayout that inflates its
 * own layout, wires the compose field, send, attach and emoji controls, and shows message bubbles
 * in a pull-to-refresh list through the nested ConversationListAdapter. load binds a UserProxy to
 * a Conversation held by ConversationManager, sets a fresh adapter and calls resume, which copies
 * the saved draft text, photo and location back into the fields; pause copies them out again, and
 * load pauses the previously shown view first. Outgoing typing status is paced by two Handlers and
 * three Runnables driven from the TextWatcher, while incoming TypingEvents show a timed indicator
 * only while the list rests at its bottom. Pulling the list calls loadMore, which fetches stored
 * IMs and passes them to ConversationManager.restoreConversation, and finishFetchStoreIMs is the
 * public hook that redraws and closes the refresh state.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.Service;
import com.garrobex.mobile.aim.data.StoredIMsList;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.emoji.EmojiGridView;
import com.garrobex.mobile.aim.emoji.EmojiPopup;
import com.garrobex.mobile.aim.emoji.EmojiTextView;
import com.garrobex.mobile.aim.emoji.data.Emoji;
import com.garrobex.mobile.aim.events.TypingEvent;
import com.garrobex.mobile.aim.models.AIMLocationManager;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.ServiceManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.FetchStoredIMs;
import com.garrobex.mobile.aim.transactions.SetOffTheRecord;
import com.garrobex.mobile.aim.transactions.SetTyping;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.ConversationBubble;
import com.garrobex.mobile.aim.ui.data.Message;
import com.garrobex.mobile.aim.ui.data.MessageElement;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.PullListForHistory;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.core.util.URLSpanNoUnderline;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Also acts as the list's scroll listener, so scrolling to or away from the bottom switches both
 * auto-scroll and the typing indicator.
 */
public class ConversationView extends LinearLayout implements
		AbsListView.OnScrollListener {
	/**
	 * Intent extra carrying one photo URI or URL string to ConversationSinglePhotoDisplayActivity;
	 * PHOTO_SOURCE tells the viewer which kind it is.
	 */
	public static final String PHOTO_URLS_EXTRA_NAME = "com.garrobex.mobile.aim.ui.photoUrlStrs";
	public static final String LOCAL_PHOTO_URIS_EXTRA_NAME = "com.garrobex.mobile.aim.ui.localPhotoUriStrs";
	public static final String PHOTO_SOURCE = "com.garrobex.mobile.aim.ui.photosource";
	public static final String extrasStatePackage = "aol.client.aim.conversation.name";

	/**
	 * Photo kinds stored in ImageDataContainer.mImageType and sent as PHOTO_SOURCE: 1 for a device
	 * URI, 2 for a remote URL, 3 for a video link that tap handlers open with ACTION_VIEW instead
	 * of the photo viewer.
	 */
	public static final int LOCAL_IMAGE_KEY = 1;
	public static final int REMOTE_IMAGE_KEY_TYPE = 2;
	public static final int VIDEO_IMAGE_KEY_TYPE = 3;

	private String mImServID = null;

	/**
	 * Text colour for bubble content and separators; updateConversationBubbleOnLongPress also
	 * writes it back when a highlighted bubble is restored.
	 */
	public static final int MESSAGE_CONTENT_COLOR = 0xff333333;

	public static final int MESSAGE_CONTENT_COLOR_IN_QUEUE = 0xffcccccc;
	/**
	 * Colour for the time label at the top of buddy and user bubbles.
	 */
	public static final int TIME_COLOR = 0xff999999;

	/**
	 * The bubble container and bubble highlighted by the last context menu; they are set together
	 * in onCreateContextMenu and cleared together by restoreConversationBubbleContainerBackgrounds
	 * so the highlight can be undone on resume.
	 */
	private ConversationBubbleContainer mConversationBubbleContainerHolder;
	private ConversationBubble mConversationContainerHolderBubble;

	public final static float PHOTO_BUTTON_SIZE = 40;
	private PullListForHistory mConversationListView;
	private String mImageUrl;
	private String mImageThumbnailUrl;

	public final static int VIEW_BUDDY = 0;
	public final static int VIEW_PICNIC = 1;
	public final static int VIEW_COUNT = 2;

	/**
	 * Buddy the view shows; set by load and used as the identity for sends, typing-event
	 * filtering, header text and service banners.
	 */
	private UserProxy mBuddyUserProxy;

	/**
	 * Conversation bound by load or clearConversationView; besides holding the bubbles it stores
	 * the draft text, attachments and location across pause and resume.
	 */
	private Conversation mConversation;

	private ConversationManager mConversationManager;

	/**
	 * Registered with the session's event manager at the end of the constructor; filters typing
	 * events down to the shown buddy.
	 */
	EventListener<TypingEvent> mTypingEventListener;
	private BuddyListManager mBuddyListManager;

	/**
	 * First visible row recorded by pause when it is not zero, so a pause at the top keeps the
	 * earlier value; read by resetConversationlistItemSelection.
	 */
	private int mFirstVisibleItemPosition;

	private LinearLayout mBuddyNameContainer;
	private LinearLayout mGroupChatNameContainer;
	private TextView mBuddyName;
	private TextView mGroupChatName;
	private LinearLayout mFb_offline_notification;
	private TextView mFb_offline_text;
	private LinearLayout mFb_ChatStatus;
	/**
	 * Draft photo from the device; the onImagePicked variants clear the remote URL fields when
	 * they set this and clear this when they set a remote URL.
	 */
	private Uri mLocalImageUri;
	ConversationViewEditText mIMConversationInputText;
	private Button mSendButton;
	private ImageButton mAttachButton;
	private EmojiPopup popup;
	private ImageButton mInsertEmoticonButton;
	/**
	 * True from a successful viewStartListening until clearLocationHelper; while true, the attach
	 * button offers only removal of the location.
	 */
	private boolean mIsListeningLocationChange;
	/**
	 * Latest fix from mViewLocationListener; it is sent with the next message and counts as
	 * content for enabling the send button.
	 */
	private Location mCurrentLocation;
	private AIMLocationManager.ViewLocationListener mViewLocationListener;
	private Context mContext;
	ConversationActivity mConversationActivity;
	/**
	 * Static, so the size is shared by every instance and adapter; it drives Picasso resizing,
	 * placeholder centring and static map URLs, and updateConversationViewImageWidthHeight changes
	 * it.
	 */
	public static int mImageWidth = 444;
	public static int mImageHeight = 250;
	private Session mSession;

	/**
	 * Milliseconds. An incoming "typing" event keeps the indicator up for 8000 ms, and the same
	 * span paces how often this client resends its own "typing".
	 */
	private final static int TYPING_INDICATOR_DURATION = 8000;
	/**
	 * Milliseconds without a keystroke after which this client sends "typed".
	 */
	private final static int TYPING_IDLE_DURATION = 4000;

	private TextView mTypingIndicator;
	private Handler mTypingIndicatorHandler;
	private Runnable mHideTypingIndicatorRunnable;

	private Handler mTypingStatusHandler;
	private Runnable mSetTypedRunnable;
	private Runnable mEnableSetTypingRunnable;

	/**
	 * Cleared while the list is scrolled away from the bottom so incoming typing events are
	 * ignored there; onScroll flips it through enable/disableTypingIndicator.
	 */
	private boolean mTypingIndicatorEnabled = true;
	/**
	 * True after a "typing" send until mEnableSetTypingRunnable or a "typed" send resets it; it
	 * stops the TextWatcher from sending "typing" on every keystroke.
	 */
	private boolean mIsTyping = false;

	/**
	 * Must be inflated inside a ConversationActivity: the context is cast to it and the header
	 * views (presence icon, names) are looked up in the activity rather than in this view's own
	 * layout, so another host context would throw ClassCastException.
	 */
	public ConversationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mConversationActivity = (ConversationActivity) getContext();
		mSession = Globals.getSession();
		// Without a session both managers stay null.
		if (mSession != null) {
			mConversationManager = mSession.getConversationManager();
			mBuddyListManager = mSession.getBuddyListManager();
		}

		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate with a root attaches the layout to this view and returns this view, which then
		// serves as the anchor for the emoji popup.
		View row = li.inflate(R.layout.conversationview, this);

		mConversationListView = (PullListForHistory) findViewById(R.id.imConversations);
		// A pull on the list for older messages runs loadMore.
		mConversationListView
				.setOnRefreshListener(new PullListForHistory.OnRefreshListener() {
					@Override
					public void onRefresh() {
						loadMore();
					}
				});

		// Header views live in the activity's layout, outside this view, so they are found through
		// the activity.
		mPresIcon = (ImageView) mConversationActivity
				.findViewById(R.id.buddy_state);
		mBuddyNameContainer = (LinearLayout) mConversationActivity
				.findViewById(R.id.buddy_name_container);
		mGroupChatNameContainer = (LinearLayout) mConversationActivity
				.findViewById(R.id.buddy_group_chat_container);
		mBuddyName = (TextView) mConversationActivity
				.findViewById(R.id.buddy_name);
		mBuddyName.setTypeface(Globals.sAdelleSans_SemiBold);
		mGroupChatName = (TextView) mConversationActivity
				.findViewById(R.id.group_chat_name);
		mGroupChatName.setTypeface(Globals.sAdelleSans_SemiBold);
		mFb_offline_notification = (LinearLayout) findViewById(R.id.fb_offline_notification);
		mFb_offline_text = (TextView) findViewById(R.id.fb_offline_text);
		mFb_ChatStatus = (LinearLayout) findViewById(R.id.fb_chat_status);

		// setDivider resets the divider height from the drawable, so the zero height below has to
		// come after it for the divider to stay hidden.
		mConversationListView.setDivider(Globals.sRes
				.getDrawable(R.drawable.divider));
		mConversationListView.setOnScrollListener(this);
		mConversationListView.setDividerHeight(0);

		mIMConversationInputText = (ConversationViewEditText) findViewById(R.id.imText);
		// 20 sp when the larger-font preference is on, 16 sp otherwise.
		mIMConversationInputText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Globals.sUseLargerFont ? 20 : 16);
		// Only with the send-on-enter preference does a key-down of Enter or D-pad centre send the
		// draft and consume the event; otherwise false is returned and the field handles the key,
		// for example inserting a newline.
		mIMConversationInputText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// If the event is a key-down event on the "enter" button
					if (Globals.sSendMessageOnEnter) {
						if ((keyCode == KeyEvent.KEYCODE_ENTER)
								|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
							sendIM();
							ret = true;
						}
					}
				}
				return ret;
			}
		});
		mIMConversationInputText.setTypeface(Globals.sRoboto_Regular);
		TextWatcher inputWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// count is the number of inserted characters, so only insertions count as typing;
				// pure deletions send no status.
				if (count >= 1 && mTypingIndicatorHandler != null
						&& mTypingStatusHandler != null) {
					// send typing or typed but only if buddy is not null
					String buddy = null;
					if (mConversation.getBuddy() != null) {
						buddy = mConversation.getBuddy().getAimId();
					}

					if (!StringUtil.isNullOrEmpty(buddy)) {
						// uptimeMillis is the clock Handler.postAtTime uses, so both scheduled
						// times share one base.
						long clockTime = SystemClock.uptimeMillis();

						// restart the idle timer that sends typed
						mTypingStatusHandler.removeCallbacksAndMessages(null);
						// Every keystroke clears the status handler and reposts "typed" 4000 ms
						// ahead; keystrokes at 0 ms and 3000 ms give a "typed" at 7000 ms.
						mTypingStatusHandler.postAtTime(mSetTypedRunnable,
								clockTime + TYPING_IDLE_DURATION);

						// send typing and typed helper runnable
						if (!mIsTyping) {
							// setTyping sets mIsTyping, and the runnable posted 8000 ms later
							// clears it, so steady typing resends "typing" about once every 8 s
							// instead of per keystroke.
							setTyping(buddy, "typing");
							mTypingIndicatorHandler.postAtTime(
									mEnableSetTypingRunnable, clockTime
											+ TYPING_INDICATOR_DURATION);
						}
					}

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Send is enabled when there is text, a location fix or an attached photo; this runs
			// after every edit, including the clear done by a send.
			public void afterTextChanged(Editable s) {
				mSendButton
						.setEnabled(s.length() > 0
								|| mCurrentLocation != null
								|| hasPhotoAttached());
			}
		};
		mIMConversationInputText.addTextChangedListener(inputWatcher);

		mSendButton = (Button) findViewById(R.id.imSendButton);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				sendIM();

			}
		});
		mSendButton.setTypeface(Globals.sAdelleSans_SemiBold);

		mAttachButton = (ImageButton) findViewById(R.id.imAttachButton);
		mAttachButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addAttachmentHelper();
			}
		});

		// The popup is anchored on this view with a transparent background and sized to sit where
		// the soft keyboard appears.
		popup = new EmojiPopup(row, mContext);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setSizeForSoftKeyboard();

		// Dismissing the popup, for any reason, puts the emoticon icon back on the button.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				changeEmojiKeyboardIcon(mInsertEmoticonButton,
						R.drawable.button_insert_emoticon);
			}
		});

		// The emoji panel stands in for the keyboard area, so it is dismissed when the keyboard
		// closes.
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing()) {
					popup.dismiss();
				}
			}
		});

		popup.setOnEmojiconClickedListener(new EmojiGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emoji emojicon) {
				if (mIMConversationInputText == null || emojicon == null) {
					return;
				}

				// Selection bounds are -1 when the field has no cursor, which is handled by
				// appending.
				int start = mIMConversationInputText.getSelectionStart();
				int end = mIMConversationInputText.getSelectionEnd();
				// With a cursor the emoji replaces the selection; min and max handle a reversed
				// selection, so a selection from 7 back to 3 replaces characters 3 to 6.
				if (start < 0) {
					mIMConversationInputText.append(emojicon.getEmoji());
				} else {
					mIMConversationInputText
							.getText()
							.replace(Math.min(start, end), Math.max(start, end),
									emojicon.getEmoji(), 0,
									emojicon.getEmoji().length());
				}
			}
		});

		popup.setOnEmojiconBackspaceClickedListener(new EmojiPopup.OnEmojiBackspaceClickedListener() {

			@Override
			public void onEmojiBackspaceClicked(View v) {
				// A synthetic DEL key-down flagged as coming from the soft keyboard lets the field
				// delete exactly as the keyboard's backspace would.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD
								| KeyEvent.FLAG_KEEP_TOUCH_MODE);
				mIMConversationInputText.dispatchKeyEvent(event);
			}
		});
		// After the popup's dialog is confirmed the soft input is forced visible, then the popup
		// is either shown at once or left pending until the keyboard opens.
		popup.setOnDialogCancelOKClickedListener(new EmojiPopup.OnDialogCancelOkClickedListener() {

			@Override
			public void onDialogCancelOkClicked(View v) {
				mConversationActivity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

				// showAtBottom needs the keyboard's height, so it is used only when the keyboard
				// is already open; otherwise showAtBottomPending waits for it.
				if (popup.isKeyBoardOpen()) {
					popup.showAtBottom();
					changeEmojiKeyboardIcon(mInsertEmoticonButton,
							R.drawable.ic_action_keyboard);
				} else {
					popup.showAtBottomPending();
					final InputMethodManager inputMethodManager = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager
							.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					changeEmojiKeyboardIcon(mInsertEmoticonButton,
							R.drawable.ic_action_keyboard);
				}
			}
		});

		// Insert the emoticon
		mInsertEmoticonButton = (ImageButton) findViewById(R.id.imInsertEmoticon);
		// Toggles the emoji panel: a tap while it shows dismisses it, and the dismiss listener
		// resets the icon.
		mInsertEmoticonButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Report metrics
				MetricsApplication
						.event("Conversation History - Insert Emoticon Menu Option");

				if (!popup.isShowing()) {

					// With the keyboard already open the panel is laid over it at once, and the
					// icon becomes a keyboard glyph.
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
						changeEmojiKeyboardIcon(mInsertEmoticonButton,
								R.drawable.ic_action_keyboard);
					} else {
						// showSoftInput only acts on a focused view, so the field is made
						// focusable and focused first; the panel is then marked pending until the
						// keyboard opens.
						mIMConversationInputText.setFocusableInTouchMode(true);
						mIMConversationInputText.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(mIMConversationInputText,
								InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(mInsertEmoticonButton,
								R.drawable.ic_action_keyboard);
					}

				} else {
					popup.dismiss();
				}
			}
		});

		// A fix hides the location spinner and enables send, which addLocationHelper disabled
		// while waiting.
		mViewLocationListener = new AIMLocationManager.ViewLocationListener() {

			public void onLocationChange(Location location) {
				mCurrentLocation = location;
				findViewById(R.id.location_spinner).setVisibility(View.GONE);
				mSendButton.setEnabled(true);
			}

		};
		mTypingIndicator = (TextView) findViewById(R.id.typing_indicator);
		// Typing timers run on the session's handler when there is a session, otherwise on a
		// Handler bound to the thread building this view.
		mTypingIndicatorHandler = mSession != null ? mSession.getHandler()
				: new Handler();
		mTypingStatusHandler = new Handler();
		// Hides the incoming typing indicator once its 8000 ms display time passes without a fresh
		// "typing" event.
		mHideTypingIndicatorRunnable = new Runnable() {
			public void run() {
				if (mTypingIndicatorHandler != null
						&& mTypingIndicator != null) {
					mTypingIndicator.setVisibility(View.INVISIBLE);
					mTypingIndicatorHandler.removeCallbacksAndMessages(this);
				}
			}
		};

		// Fires after the idle span: sends "typed" to the current buddy, and setTyping also clears
		// mIsTyping.
		mSetTypedRunnable = new Runnable() {
			public void run() {
				if (mTypingIndicatorHandler != null && mConversation != null) {
					// send typed
					String buddy = null;
					if (mConversation.getBuddy() != null) {
						buddy = mConversation.getBuddy().getAimId();
					}

					mTypingIndicatorHandler
							.removeCallbacksAndMessages(mEnableSetTypingRunnable);

					setTyping(buddy, "typed");
				}
			}
		};

		// Reopens the "typing" gate 8000 ms after a "typing" send, so continued typing announces
		// itself again.
		mEnableSetTypingRunnable = new Runnable() {
			public void run() {
				mIsTyping = false;
			}
		};

		// Acts on an event only when it is for the shown buddy's AIM id and the indicator is
		// enabled, that is, when the list is at its bottom.
		mTypingEventListener = new EventListener<TypingEvent>() {
			public boolean onEvent(TypingEvent model) {
				if (mBuddyUserProxy != null
						&& mBuddyUserProxy.getAimId() != null
						&& mBuddyUserProxy.getAimId().equals(model.getAimId())
						&& mTypingIndicator != null
						&& mTypingIndicatorHandler != null
						&& mHideTypingIndicatorRunnable != null
						&& mTypingIndicatorEnabled) {

					mTypingIndicatorHandler
							.removeCallbacksAndMessages(mHideTypingIndicatorRunnable);

					// "typing" shows the buddy's label through the typing_indicator pattern and
					// schedules the hide 8000 ms later; any other status hides the indicator at
					// once.
					if ("typing".equals(model.getTypingStatus())) {
						String text = MessageFormat.format(getResources()
								.getString(R.string.typing_indicator),
								mBuddyUserProxy.getLabel());

						mTypingIndicator.setText(text);
						mTypingIndicator.setVisibility(View.VISIBLE);
						mTypingIndicatorHandler.postDelayed(
								mHideTypingIndicatorRunnable,
								TYPING_INDICATOR_DURATION);
					} else {
						mTypingIndicator.setVisibility(View.INVISIBLE);
					}
				}

				return false;
			}
		};
		// The listener is registered with the current session's event manager here.
		Globals.getSession().getEventManager()
				.addEventListener(mTypingEventListener);
	}

	/**
	 * Swaps the button background rather than its image, which is how the emoticon and keyboard
	 * glyphs are drawn on this button.
	 */
	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged,
			int drawableResourceId) {
		iconToBeChanged.setBackgroundResource(drawableResourceId);

	}

	/**
	 * Public so the host activity can close the emoji panel, for example before leaving the
	 * screen.
	 */
	public void closeEmojiPopup() {
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * GONE becomes INVISIBLE so the indicator's space returns without showing text; a VISIBLE
	 * indicator is left alone.
	 */
	private void enableTypingIndicator() {
		// only enable if it's not gone
		if (mTypingIndicator != null
				&& mTypingIndicator.getVisibility() == View.GONE) {
			mTypingIndicator.setVisibility(View.INVISIBLE);
		}

		mTypingIndicatorEnabled = true;
	}

	/**
	 * GONE removes the indicator's space while the user reads older messages; the flag makes
	 * incoming typing events ignored meanwhile.
	 */
	private void disableTypingIndicator() {
		if (mTypingIndicator != null
				&& mTypingIndicator.getVisibility() != View.GONE) {
			mTypingIndicator.setVisibility(View.GONE);
		}

		mTypingIndicatorEnabled = false;
	}

	/**
	 * Send button and enter-key path: sends the draft, then ends this client's typing status since
	 * a sent message means typing has stopped.
	 */
	private void sendIM() {
		String message = mIMConversationInputText.getText().toString();

		sendIMBuildTransaction(message);

		// send typed
		String buddy = null;
		if (mConversation.getBuddy() != null) {
			buddy = mConversation.getBuddy().getAimId();
		}

		// should not be typing after sending a message
		mIsTyping = false;
		// Clearing the status handler cancels the pending idle "typed", because one is sent right
		// below instead.
		mTypingStatusHandler.removeCallbacksAndMessages(null);

		if (!StringUtil.isNullOrEmpty(buddy)) {
			setTyping(buddy, "typed");
		}
	}

	/**
	 * Entry for callers outside this view; it sends the given text with the current attachments
	 * but touches no typing status.
	 */
	public void sendIM(String message) {
		sendIMBuildTransaction(message);
	}

	/**
	 * Shared send path: warns when offline, makes sure the conversation is registered, sends
	 * whatever content exists and then drops the attachments and location.
	 */
	private void sendIMBuildTransaction(String message) {

		// The session flag limits the offline dialog to one showing until it is reset elsewhere;
		// the send still proceeds so the message can queue.
		if (!Globals.getSession().isConnected()
				&& !Globals.getSession().getmUserNotifiedNotConnected()) {
			Globals.getSession().setmUserNotifiedNotConnected(true);
			informNoConnection();
		}

		// The buddy must still be in the buddy list; if it is not, a toast is shown and the draft
		// text stays in the field.
		mBuddyListManager = mSession.getBuddyListManager();
		UserProxy user = mBuddyListManager.getUser(mBuddyUserProxy.getUser()
				.getAimId());
		if (user == null) {
			Toast.makeText(mContext, "Conversation does not exist",
					Toast.LENGTH_SHORT).show();
		} else {
			Conversation sessionConversation = mConversationManager
					.getConversation(mBuddyUserProxy.getUser().getUniqueId());
			if (sessionConversation == null) {
				// the conversation is not in the list of
				// active conversations, so it is added
				// back to the session so that messages can queue up.
				mConversationManager
						.setConversationAsActiveAndFocusOnHost(mConversation);
				mConversationManager.getConversationList().add(mConversation);
			}
			Log.w("aim",
					"sendIMBuildTransaction()... mCurrentLocation == null ? "
							+ (mCurrentLocation == null));

			// Whitespace-only text with no photo, remote image or location sends nothing; "  "
			// trims to length 0.
			if (message.trim().length() > 0 || mLocalImageUri != null
					|| !StringUtil.isNullOrEmpty(mImageUrl)
					|| mCurrentLocation != null) {
				// The field is cleared before sending, and the TextWatcher then recomputes the
				// send button.
				mIMConversationInputText.setText("");

				// Text, local URI, remote image URL and location travel together in one sendIM
				// call; the empty string is passed as is.
				mConversationManager.sendIM(mBuddyUserProxy.getUser()
						.getAimId(), message, "", mLocalImageUri, mImageUrl,
						mCurrentLocation);

				updateConversation();
			}

			// Attachments and location are dropped after any attempt that found the buddy, even
			// when nothing was sent.
			clearAttachedPhoto();
			clearLocationHelper();
		}
	}

	/**
	 * Plain notice with an OK button that only closes it.
	 */
	private void informNoConnection() {
	    Dialogs.showAndStyleAlertDialog(new AlertDialog.Builder(mContext)
				.setTitle(R.string.network_not_available)
				.setMessage(R.string.network_not_available_detail_sending_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create());
	}

	/**
	 * The attach button has two modes: while a location is being gathered it asks whether to
	 * remove it, and otherwise it offers a list of photo and location actions.
	 */
	private void addAttachmentHelper() {
		if (mIsListeningLocationChange) {
		    Dialogs.showAndStyleAlertDialog(new AlertDialog.Builder(mContext)
					.setTitle(R.string.attachment)
					.setMessage(R.string.remove_location)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									clearLocationHelper();
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create());
		} else { // No location attached, offer the photo and location choices
			// Four item arrays depend on whether a photo is attached and whether the device has a
			// camera, so the same index means different actions in each.
			AlertDialog alertDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.attachment)
			.setItems(
					!hasPhotoAttached() ? (Globals.sHasCamera ? R.array.imageLocationPickerChoices
							: R.array.imageLocationPickerChoicesWithoutCamera)
							: (Globals.sHasCamera ? R.array.imagePickerChoicesWithRemovePhoto
									: R.array.imagePickerChoicesWithRemovePhotoWithoutCamera),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int option) {
											// Index map traced from the branches: with a camera
											// and no photo 0 picks, 1 camera, 2 location; with a
											// camera and a photo 2 removes, 3 views; without a
											// camera 1 is location or removal and 2 views. These
											// checks come before the plain index-1 camera branch
											// so those index-1 cases never reach it.
											if (!hasPhotoAttached()
													&& ((Globals.sHasCamera && option == 2) || (!Globals.sHasCamera && option == 1))) {
												addLocationHelper();
											} else if (hasPhotoAttached()
													&& ((Globals.sHasCamera && option == 2) || (!Globals.sHasCamera && option == 1))) {
												// Remove a photo
												clearAttachedPhoto();
											} else if (hasPhotoAttached()
													&& ((Globals.sHasCamera && option == 3) || (!Globals.sHasCamera && option == 2))) {
												viewAttachedPhoto();
											} else if (option == 0) { // Pick from photos

												// Gallery pick; the result returns to
												// ConversationActivity with request code 0, and the
												// string is the metrics label passed through.
												AIMUtils.selectPicturesFromMediaStore(
														mConversationActivity,
														0,
														"Conversation History - Share Photo (Selected from Photos)");

											} else if (option == 1) {
												MetricsApplication
												.event("Conversation History - Share Photo (Use Camera)");
												// Use regular Android camera
												int rc = 1;
												// rc is the request code: 1 when the camera folder
												// exists or was created, 99 when mkdirs fails, in
												// which case no output file is attached to the
												// intent.
												File dir = AIMUtils
														.getCameraDir();
												if (!dir.exists()) {
													if (!dir.mkdirs()) {
														rc = 99;
													}
												}
												Intent imgCapture = new Intent(
														MediaStore.ACTION_IMAGE_CAPTURE);
												// With EXTRA_OUTPUT the camera writes the full photo
												// to a timestamped file such as IMG1700000000000.jpg
												// in the camera folder.
												if (rc == 1) {
													File tmpFile = new File(
															dir, "IMG"
																	+ java.lang.System
																	.currentTimeMillis()
																	+ ".jpg");
													imgCapture
													.putExtra(
															MediaStore.EXTRA_OUTPUT,
															Uri.fromFile(tmpFile));
													// The target path is kept in Globals temp state,
													// where it outlives this dialog callback.
													Globals.putTempState(
															"aol.client.metabstatusview.filename",
															tmpFile.getAbsolutePath());
												}

												// Launched from the activity so its onActivityResult
												// receives the photo with code 1, or 99 when the
												// folder could not be made.
												mConversationActivity
												.startActivityForResult(
														imgCapture, rc);
											}
										}
									}).create();
			Dialogs.showAndStyleAlertDialog(alertDialog);
		}
	}

	/**
	 * Three outcomes: no enabled provider offers the system location settings, a passive best
	 * provider shows a toast, and otherwise the call toggles listening on or off.
	 */
	public void addLocationHelper() {

		AIMLocationManager locationManager = mSession
				.getAIMLocationManager();
		if (locationManager != null) {
			// Any half-started location is cleared first so the attach button and send state are
			// reset before the settings prompt.
			if (locationManager.isAllLocationProvidersDisabled()) { // show
																	// the
																	// location
																	// provider
																	// page
				clearLocationHelper();
				AlertDialog alertdialog = new AlertDialog.Builder(mContext)
				.setMessage(R.string.location_service_message)
				.setPositiveButton(R.string.location_service_settings,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				})
				.setNegativeButton(
						R.string.location_service_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
				Dialogs.showAndStyleAlertDialog(alertdialog);

			} else if (locationManager.getBestLocationProvider() != null
					&& locationManager.getBestLocationProvider()
					.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) {
				// A passive provider gives no fresh fix, so location is reported as unavailable
				// instead of starting to listen.
				Toast.makeText(
						Globals.sContext,
						Globals.sContext.getResources().getString(
								R.string.location_not_available),
								Toast.LENGTH_SHORT).show();
			} else {
				// A second call while listening stops listening, which makes this a toggle.
				if (!mIsListeningLocationChange) {
					mCurrentLocation = null;
					boolean retLocationListening = locationManager
							.viewStartListening(mViewLocationListener);
					if (retLocationListening) {
						findViewById(R.id.location_spinner).setVisibility(
								View.VISIBLE);
						// Send stays disabled from the spinner's appearance until
						// mViewLocationListener receives the first fix.
						mSendButton.setEnabled(false);
						mIsListeningLocationChange = true;
						mAttachButton.setSelected(true);
					}
				} else {
					clearLocationHelper();
				}
			}
		}

	}

	/**
	 * Bottom detection: the last adapter item is visible and its view ends within the list's
	 * height.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int VisibleItemCount, int totalItemCount) {
		if (view != null && view.getAdapter() != null) {
			// Example: 20 items, last visible position 19 and last child bottom equal to the list
			// height counts as the bottom; one pixel lower does not.
			if (view.getAdapter().getCount() > 0
					&& view.getChildCount() > 0
					&& view.getLastVisiblePosition() == view.getAdapter()
					.getCount() - 1
					&& view.getChildAt(view.getChildCount() - 1)
					.getBottom() <= view.getHeight()) {
				// At the bottom new rows scroll into view automatically and the typing indicator
				// may show.
				mConversationListView
				.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// scrolled to the bottom, typing indicator may show
				enableTypingIndicator();
			} else {
				// Away from the bottom auto-scroll is off so reading older messages is not
				// interrupted, and the typing indicator is hidden.
				mConversationListView
				.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
				// not at the bottom, typing indicator is hidden
				disableTypingIndicator();
			}

		} else {
			// With no adapter yet the default transcript behaviour is used.
			mConversationListView
			.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

		}

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Copies the text into a new Spannable, replaces each URLSpan with a URLSpanNoUnderline over
	 * the same range and sets it back, so links stay clickable but lose the underline.
	 */
	private static void removeUnderlines(TextView textView) {
		Spannable spanData = Spannable.Factory.getInstance().newSpannable(
				textView.getText());
		URLSpan[] urlSpans = spanData.getSpans(0, spanData.length(),
				URLSpan.class);
		for (URLSpan span : urlSpans) {
			int start = spanData.getSpanStart(span);
			int end = spanData.getSpanEnd(span);
			spanData.removeSpan(span);
			// The start and end are read before removeSpan because removed spans report -1.
			span = new URLSpanNoUnderline(span.getURL());
			spanData.setSpan(span, start, end, 0);
		}
		textView.setText(spanData);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * Puts the list back at mFirstVisibleItemPosition when that position is non-zero and inside
	 * the adapter's count.
	 */
	private void resetConversationlistItemSelection(Configuration newConfig) {
		if (mFirstVisibleItemPosition != 0 && mConversationListView != null
				&& mConversationListView.getAdapter() != null
				&& mConversationListView.getAdapter().getCount() > 0
				&& mFirstVisibleItemPosition < mConversationListView
				.getAdapter().getCount()) {
			// in landscape keep the selected item in place instead of
			// snapping the list to the bottom
			if (newConfig != null
					&& newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape the list takes touch focus and stacks from the bottom before the
				// selection is set; other orientations stack from the top.
				mConversationListView.requestFocusFromTouch();
				mConversationListView.setStackFromBottom(true);
			} else {
				mConversationListView.setStackFromBottom(false);
			}
			mConversationListView.setSelection(mFirstVisibleItemPosition);
		}
	}

	/**
	 * true gives the right-hand bubble and right gravity used for the user's own messages; false
	 * gives the left-hand one used for the buddy's.
	 */
	private static void formatBubbleRightOrLeft(
			ConversationBubbleContainer mBubbleContainer,
			LinearLayout mBubbleLayout, boolean line) {
		if (line) {
			mBubbleContainer.setBackgroundResource(R.drawable.chat_right);
			mBubbleLayout.setGravity(Gravity.RIGHT);
		} else {
			mBubbleContainer.setBackgroundResource(R.drawable.chat_left);
			mBubbleLayout.setGravity(Gravity.LEFT);
		}
		mBubbleLayout.invalidate();
	}

	/**
	 * Returns the adapter even when the list has wrapped it, such as in a HeaderViewListAdapter,
	 * or null when neither form holds a ConversationListAdapter.
	 */
	public ConversationListAdapter getConversationListAdapter() {
		ConversationListAdapter res = null;

		Object o = mConversationListView.getAdapter();
		if (o instanceof ConversationListAdapter) {
			res = mConversationListView != null ? (ConversationListAdapter) mConversationListView
					.getAdapter() : null;
		} else if (o instanceof WrapperListAdapter) {
			// A wrapper adds rows of its own, so the inner adapter is unwrapped to reach the
			// bubble data.
			WrapperListAdapter wrapper = (WrapperListAdapter) o;

			Object listAdapter = wrapper.getWrappedAdapter();
			if (listAdapter instanceof ConversationListAdapter) {
				res = (ConversationListAdapter) listAdapter;
			}
		}

		return (res);
	}

	/**
	 * Redraws every row from the Conversation; before load sets an adapter this does nothing.
	 */
	public void updateConversation() {
		ConversationListAdapter adapter = getConversationListAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * False only for an IMServ buddy whose archive setting is 0; missing conversation, buddy or
	 * user counts as enabled, which suppresses the logging toast in finishFetchStoreIMs.
	 */
	private boolean isConversationArchiveEnabled() {
		return (mConversation == null || mConversation.getBuddy() == null
				|| mConversation.getBuddy().getUser() == null
				|| !mConversation.getBuddy().getUser().isIMServ() || mConversation
				.getBuddy().getUser().isConversationArchiveEnabled() != 0);
	}

	/**
	 * Binds a buddy: pauses the previous view, finds or starts the conversation, installs a new
	 * adapter, refreshes the header, restores the draft through resume and triggers the first
	 * history fetch once per conversation.
	 */
	public void load(UserProxy buddy, ConversationView preValue,
			boolean isNewGroupChat) {
		// Pausing the previous view first writes its draft and attachments into its own
		// conversation before this view's fields are reused.
		if (preValue != null) {
			preValue.pause(false);
		}
		if (buddy == null) {
			Log.e("AIM", "ConversationView#load() buddy IS NULL");
		} else {
			mBuddyUserProxy = buddy;
			// Group chats lacking IMServ settings get them requested now.
			if (mBuddyUserProxy.isIMServ()
					&& mBuddyUserProxy.getUser().getImServSettings() == null) {
				Globals.getSession().getConversationManager()
				.getImServSettings(mBuddyUserProxy.getUser());
			}
			// Conversations are keyed by the buddy's unique id; a miss starts a new one.
			mConversation = mConversationManager.getConversation(buddy
					.getUniqueId());
			if (mConversation == null) {

				// the conversation is not in the list of active conversations
				// so a new one is started.

				mConversation = mConversationManager
						.startConversation(buddy.getUser().getUniqueId());

				// Only a new group chat is added to the manager's list here.
				if (isNewGroupChat) {
					mConversationManager.getConversationList().add(
							mConversation);
				}
			}

			mConversationListView
			.setAdapter(new ConversationListAdapter(mContext,
					mConversation));

			mConversationListView.invalidate();
			// Selects the last row so the newest message is in view.
			mConversationListView.setSelection(mConversationListView.getCount() - 1);

			mSendButton.setEnabled(true);

			updateBuddyInfoHeader();

			if (mBuddyUserProxy != null && mBuddyUserProxy.getUser() != null
					&& mBuddyUserProxy.getUser().getImServID() != null) {
				mImServID = mBuddyUserProxy.getUser().getImServID();
			}

			// resume needs mConversation set above, since it reads the saved draft from it.
			resume();

			// A conversation without a buddy gets the loaded proxy so loadMore and the adapter can
			// resolve it.
			if (mConversation.getBuddy() == null
					|| mConversation.getBuddy().getUser() == null) {
				if (mBuddyUserProxy != null) {
					mConversation.setBuddy(mBuddyUserProxy);
				}
			}

			// The flag lives on the Conversation, so the automatic history pull runs once per
			// conversation even across repeated loads.
			if (!mConversation.getFetchStoreImsInitialized()) {
				mConversation.setFetchStoreImsInitialized(true);
				mConversationListView.onRefresh();

			} else if (!mConversation.isMoreRemotelyStoredHistory()
					&& !mConversation.isMoreLocalStoredHistoryMessages()) {
				// Nothing more to fetch remotely or locally, so pull-for-history is turned off and
				// any refresh state is closed.
				mConversationListView.setMoreHistory(false);

				mConversationListView.onRefreshComplete();
			}

			// Asks the manager to log its statistics after each load.
			mConversationManager.logStats();
		}
	}

	/**
	 * Rebuilds the list only when the cleared id is the shown buddy's unique id, restarting the
	 * conversation if the manager no longer holds one.
	 */
	public void clearConversationView(String aimId) {
		if (aimId != null && mBuddyUserProxy != null
				&& mBuddyUserProxy.getUser().getUniqueId().equals(aimId)) {

			// The manager's conversation is looked up again because clearing may have removed it.
			mConversation = mConversationManager.getConversation(mBuddyUserProxy
					.getUniqueId());

			if (mConversation == null) {
				mConversation = mConversationManager
						.startConversation(mBuddyUserProxy.getUser()
								.getUniqueId());
				mConversationManager.addConversationToList(mConversation);

				// A restarted conversation also changes the chat tab's list, which is told to
				// refresh.
				TabHostActivity tabHostActivity = TabHostActivity.get();
				if (tabHostActivity != null) {
					tabHostActivity.notifyChatTabDataSetChanged();
				}
			}
			mConversationListView
			.setAdapter(new ConversationListAdapter(mContext,
					mConversation));
			mConversationListView.invalidate();
		}
	}

	/**
	 * Sets the group chat title, shown formatted as a phone number when it is one; a null name
	 * leaves the title unchanged.
	 */
	void updateHeader(String groupChatName) {
		// Create the title
		if (groupChatName != null) {
			// Phone-like names are reformatted for display; other names pass through.
			groupChatName = AIMUtils.formatAsPhoneIfPhone(groupChatName);
			mGroupChatName.setText(groupChatName);
		}

	}

	/**
	 * Fills the header from the buddy: name, presence icon, group or single layout, service
	 * banners and off-the-record state, then redraws the list.
	 */
	void updateBuddyInfoHeader() {
		// No buddy blanks both names and the presence icon.
		if (mBuddyUserProxy == null) {
			if (mBuddyName != null) {
				mBuddyName.setText(null);
			}
			if (mGroupChatName != null) {
				mGroupChatName.setText(null);
			}
			// no bubble graphic yet
			mPresIcon.setImageBitmap(null);
			invalidate();
		} else {
			// The label is the heading for both the single and the group layouts.
			User user = mBuddyUserProxy.getUser();
			String heading = user.getLabel();

			if (mBuddyName != null) {
				heading = AIMUtils.formatAsPhoneIfPhone(heading);
				mBuddyName.setText(heading);
			}

			if (mGroupChatName != null) {
				mGroupChatName.setText(heading);
			}

			String state = user.getState();
			// A buddy with no state string gets no presence icon.
			if (!StringUtil.isNullOrEmpty(state)) {
				mPresIcon.setImageResource(mBuddyUserProxy
						.getPresenceIconSmall(false));
			} else {
				mPresIcon.setImageBitmap(null);
			}
			// Group chats hide the presence icon and single-name header and show the group title;
			// other buddies get the reverse.
			if (mBuddyUserProxy.isIMServ()) {
				mPresIcon.setVisibility(View.GONE);
				mBuddyNameContainer.setVisibility(View.GONE);
				mGroupChatNameContainer.setVisibility(View.VISIBLE);
			} else {
				mPresIcon.setVisibility(View.VISIBLE);
				mBuddyNameContainer.setVisibility(View.VISIBLE);
				mGroupChatNameContainer.setVisibility(View.GONE);
			}

			// Show if the convo is over a service
			if (mBuddyUserProxy.isFacebook()) {
				// Buddies on the "facebook" or "google" service may show a sign-in bar or an
				// offline banner; others have both hidden.
				showServiceNotification("facebook");
			} else if (mBuddyUserProxy.isGoogle()) {
				showServiceNotification("google");
			} else {
				hideServiceNotification();
			}

			if (mBuddyUserProxy.isFacebook()) {
				Drawable d = Globals.sRes.getDrawable(R.drawable.fb);
				// For an offline Facebook buddy the offline status icon replaces the presence icon
				// set above.
				if (mBuddyUserProxy.isOffline(mSession)) { // check for buddy
					// offline
					d.mutate().setAlpha(128);
					mPresIcon.setImageResource(R.drawable.status_offline);
				} else {
					d.mutate().setAlpha(255);
				}
			} else if (!mBuddyUserProxy.isGoogle()) {
				Drawable d = Globals.sRes.getDrawable(R.drawable.lifestream_16);
				if (mBuddyUserProxy.isOffline(mSession)) {
					d.mutate().setAlpha(128);
				} else {
					d.mutate().setAlpha(255);
				}

				String nickname = user.getNickname();
				if (!StringUtil.isNullOrEmpty(nickname)) {
					heading += "(" + user.getDisplayId() + ")";

				}
			}
			// The header sits in the activity's layout, so it is invalidated there.
			View header = mConversationActivity.findViewById(R.id.convHeader);
			header.invalidate();

			// update the off the record icon appropriately.
			if (mConversation != null) {
				// Off-the-record marker bubbles follow the buddy's current setting before the list
				// is redrawn.
				mConversation.updateOffTheRecordBubbles();
			}
			updateConversation();
		}

	}

	/**
	 * Completion hook for setOffTheRecord: refreshes the marker bubbles and redraws.
	 */
	public void updateOffTheRecord() {

		if (mConversation != null) {
			mConversation.updateOffTheRecordBubbles();
		}
		updateConversation();
	}

	/**
	 * Saves the draft into the Conversation and stops location listening; configChange true keeps
	 * a playing voice note running.
	 */
	void pause(boolean configChange) {
		if (mConversation != null) {
			// save input-field text and attachments
			mConversation
			.setTextInputField(mIMConversationInputText.getText()
					.toString());
			// Draft text, photo and location are written back so resume or another load of this
			// conversation can restore them.
			passLocalImageUriToConversation();
			passImageUrlToConversation();
			if (mCurrentLocation != null) {
				mConversation.setCurrentLocation(mCurrentLocation);
			} else {
				mConversation.setCurrentLocation(null);
			}
		}

		// Position 0 is not recorded, so a pause at the top keeps the earlier value.
		if (mConversationListView != null
				&& mConversationListView.getFirstVisiblePosition() != 0) {
			mFirstVisibleItemPosition = mConversationListView
					.getFirstVisiblePosition();
		}
		// This also nulls mCurrentLocation, which is why the location was copied into the
		// conversation above.
		clearLocationHelper();
		if (mConversationManager != null && !configChange) {
			if (Globals.tracing())
				Log.d("aim",
						"ConversationView.pause() - calling mConversationManager.stopVoiceNote()");
			mConversationManager.stopVoiceNote(true);
		}
	}

	/**
	 * Restores the draft saved by pause: text with the cursor at its end, then a local photo, a
	 * remote photo and a location.
	 */
	void resume() {

		if (mConversation != null) {
			String msg = mConversation.getTextInputField();
			mIMConversationInputText.setText(msg);

			if (!StringUtil.isNullOrEmpty(msg)) {
				// Places the cursor after the restored text, e.g. at 5 for "hello".
				mIMConversationInputText.setSelection(msg.length());
			}

			// Restore the local image URI for upload
			if (mConversation.getLocalImageUri() != null) {
				// Restoring the local photo clears the conversation's remote URL through
				// onImagePicked, so with both saved the check below fails and the local photo
				// wins.
				mLocalImageUri = mConversation.getLocalImageUri();
				onImagePicked(mLocalImageUri);
			}

			// A remote photo is restored only when both its URL and thumbnail URL were saved.
			if (!StringUtil.isNullOrEmpty(mConversation.getImageUrl())
					&& !StringUtil.isNullOrEmpty(mConversation
							.getImageThumbnailUrl())) {
				mImageUrl = mConversation.getImageUrl();
				mImageThumbnailUrl = mConversation.getImageThumbnailUrl();
				onImagePicked(mImageThumbnailUrl, mImageUrl);
			}

			// The saved location is replayed through the listener, which fills mCurrentLocation
			// and enables send without starting a new listen.
			if (mConversation.getCurrentLocation() != null
					&& mViewLocationListener != null) {
				mCurrentLocation = null;
				mViewLocationListener.onLocationChange(mConversation
						.getCurrentLocation());
			}

		}
		// Undoes a bubble highlight left by a context menu that was open when the screen paused.
		restoreConversationBubbleContainerBackgrounds();
		updateConversation();
	}

	/**
	 * Restores the colours of the bubble highlighted by the last context menu and forgets it, so a
	 * second call does nothing.
	 */
	void restoreConversationBubbleContainerBackgrounds() {
		if (mConversationBubbleContainerHolder != null
				&& mConversationContainerHolderBubble != null) {
			updateConversationBubbleOnLongPress(mConversationBubbleContainerHolder,
					mConversationContainerHolderBubble, true);
			mConversationBubbleContainerHolder = null;
			mConversationContainerHolderBubble = null;
		}
	}

	private ImageView mPresIcon;

	/**
	 * Hides both the sign-in bar and the offline banner.
	 */
	private void hideServiceNotification() {

		mFb_ChatStatus.setVisibility(View.GONE);
		mFb_offline_notification.setVisibility(View.GONE);
	}

	/**
	 * Shows at most one banner for the given service name; false is returned on every path.
	 */
	private boolean showServiceNotification(String serviceName) {

		// Both banners start hidden so a change of buddy or state never leaves a stale one up.
		mFb_ChatStatus.setVisibility(View.GONE);
		mFb_offline_notification.setVisibility(View.GONE);

		ServiceManager serviceManger = mSession.getServiceManager();

		if (serviceManger != null) {
			Service s = serviceManger.getService();

			// Only a service associated with the account shows anything.
			if (s != null && s.isServiceAssociated(serviceName)) {
				// If the service is offline, show the chat status
				// with a sign in option
				if (mFb_ChatStatus != null) {
					// Service offline: a sign-in bar with service-specific wording, set for
					// "google" and "facebook".
					if (!s.isServiceOnline(serviceName)) {
						mFb_ChatStatus.setVisibility(View.VISIBLE);
						
						final TextView signIn = (TextView) findViewById(R.id.fb_chat_sign_in);

						TextView statusText = (TextView) findViewById(R.id.fb_chat_status_text);
						signIn.setTypeface(Globals.sAdelleSans_Regular);
						statusText.setTypeface(Globals.sAdelleSans_Regular);
						if (serviceName.equals("google")) {
							signIn.setText(R.string.gtalk_chat_sign_in);
							statusText.setText(R.string.gtalk_chat_signed_out);
						}
						if (serviceName.equals("facebook")) {
							signIn.setText(R.string.fb_chat_sign_in);
							statusText.setText(R.string.fb_chat_signed_out);
						}
						// Tapping starts a login for the buddy's service and swaps the "Sign In"
						// text for a progress bar.
						mFb_ChatStatus
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mSession.getServiceManager().login(
												mBuddyUserProxy.getUser()
														.getService());
										ProgressBar progress = (ProgressBar) findViewById(R.id.fb_chat_sign_in_progress);
										if (progress != null) {
											// login in progress - show
											// progress bar
											progress.setVisibility(View.VISIBLE);

										}
										if (signIn != null) {
											// login in progress - hide
											// "Sign In"
											signIn.setVisibility(View.GONE);

										}
									}
								});

					} else if (mBuddyUserProxy.isOffline(mSession)) {
						// the buddy is offline - show who that is
						mFb_offline_text.setText(MessageFormat.format(
								ConversationActivity.OFFLINE_TEXT, mBuddyUserProxy
										.getUser().getLabel()));
						// Service online but the buddy offline: the banner names the buddy through
						// the OFFLINE_TEXT pattern.
						mFb_offline_notification.setVisibility(View.VISIBLE);
					}

				}
			}

		}
		return false;

	}

	/**
	 * Picks a device photo: clears the remote URL fields, stores the URI, mirrors both into the
	 * conversation and marks the attach button.
	 */
	public void onImagePicked(Uri imageUri) {

		mImageThumbnailUrl = null;
		mImageUrl = null;
		mLocalImageUri = imageUri;

		passLocalImageUriToConversation();
		passImageUrlToConversation();

		mAttachButton.setSelected(true);
	}

	// This is the call back for Kanvas Image tool
	public void onImagePickedFromKanvas(File kanvasFile) {
		// Same as onImagePicked(Uri) with a file URI built from the given file, and it also
		// enables send directly.
		mImageThumbnailUrl = null;
		mImageUrl = null;
		mLocalImageUri = Uri.fromFile(kanvasFile);
		passLocalImageUriToConversation();
		passImageUrlToConversation();
		mSendButton.setEnabled(true);
		mAttachButton.setSelected(true);

	}

	/**
	 * Picks a remote photo: clears the local URI and keeps both URLs, the thumbnail being what
	 * resume needs to restore it.
	 */
	public void onImagePicked(String tbUrl, String url) {
		mLocalImageUri = null;
		mImageThumbnailUrl = tbUrl;
		mImageUrl = url;

		passLocalImageUriToConversation();
		passImageUrlToConversation();

	}

	/**
	 * Builds the bubble menu: failed, in-progress and queued outgoing bubbles offer removal,
	 * failed ones also offer resend, and other bubbles only copy.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		((Activity) mContext).getMenuInflater().inflate(
				R.menu.conversation_bubble_context_menu, menu);
		// The menu info comes from ConversationBubbleContainer and carries the bubble that was
		// pressed.
		ConversationBubbleContainer.ConversationBubbleContextMenuInfo info = (ConversationBubbleContainer.ConversationBubbleContextMenuInfo) menuInfo;
		MenuItem resendMenuItem = menu
				.findItem(R.id.conversation_bubble_context_resend);
		MenuItem copyMenuItem = menu
				.findItem(R.id.conversation_bubble_context_copy);
		MenuItem removeMenuItem = menu
				.findItem(R.id.conversation_bubble_context_remove);
		MenuItem removeAllMenuItem = menu
				.findItem(R.id.conversation_bubble_context_remove_all);
		if (info != null) {
			ConversationBubble bubble = info.bubble;
			if (bubble != null) {
				boolean messagesInQueue = false;
				// More than one outgoing bubble means a queue: with 3 queued the plural header is
				// formatted with 3 and "remove all" is shown; with 1 the singular header is used
				// and it is hidden.
				if (mConversation.getOutgoingBubbleCount() > 1) {
					messagesInQueue = true;
				}
				String headerText = getResources().getString(
						R.string.send_fail_header_singular);
				if (messagesInQueue) {
					headerText = MessageFormat.format(
							getResources().getString(
									R.string.send_fail_header_plural),
									mConversation.getOutgoingBubbleCount());
				}

				// A message being sent cannot be resent from here but can be copied or removed.
				if (bubble.isMessageInProgress()) {
					menu.setHeaderTitle(headerText);
					resendMenuItem.setVisible(false);
					copyMenuItem.setVisible(true);
					removeMenuItem.setVisible(true);
					removeAllMenuItem.setVisible(messagesInQueue);
				} else if (bubble.isMessageInQueue()) {
					menu.setHeaderTitle(headerText);
					resendMenuItem.setVisible(false);
					copyMenuItem.setVisible(true);
					removeMenuItem.setVisible(true);
					removeAllMenuItem.setVisible(messagesInQueue);
				} else if (bubble.isMessageStopped()) {
					// A stopped (failed) message is the only state that offers resend.
					menu.setHeaderTitle(headerText);
					resendMenuItem.setVisible(true);
					copyMenuItem.setVisible(true);
					removeMenuItem.setVisible(true);
					removeAllMenuItem.setVisible(messagesInQueue);
				} else {
					// Delivered or received bubbles can only be copied.
					resendMenuItem.setVisible(false);
					copyMenuItem.setVisible(true);
					removeMenuItem.setVisible(false);
					removeAllMenuItem.setVisible(false);
				}
				// Only change bubble backgrounds when the context menu is
				// launched from a bubble. This saves
				// mConversationBubbleContainerHolder and
				// mConversationContainerHolderBubble for restoring upon resume.
				if (v instanceof ConversationBubbleContainer) {
					// The container is remembered so resume can undo the highlight if the menu was
					// left open.
					mConversationBubbleContainerHolder = (ConversationBubbleContainer) v;
					mConversationContainerHolderBubble = bubble;
					updateConversationBubbleOnLongPress(
							mConversationBubbleContainerHolder, bubble, false);
				}
			}

			else {
				// Without a bubble the menu offers copy only.
				resendMenuItem.setVisible(false);
				copyMenuItem.setVisible(true);
				removeMenuItem.setVisible(false);
				removeAllMenuItem.setVisible(false);
			}
		} else {
			// Without menu info the menu offers copy only.
			resendMenuItem.setVisible(false);
			copyMenuItem.setVisible(true);
			removeMenuItem.setVisible(false);
			removeAllMenuItem.setVisible(false);
		}
	}

	/**
	 * origStates false paints the selected bubble background and white text; true puts back the
	 * normal background and MESSAGE_CONTENT_COLOR. Sources other than 1 and 2 return before any
	 * text is changed.
	 */
	private void updateConversationBubbleOnLongPress(
			ConversationBubbleContainer cbc, ConversationBubble bubble,
			boolean origStates) {
		// Update bubble background color
		if (origStates) {// restore to default colors
			// Source 1 uses the right-hand bubble drawables and source 2 the left-hand ones.
			if (bubble.getSource() == 1)
				cbc.setBackgroundResource(R.drawable.chat_right);
			else if (bubble.getSource() == 2)
				cbc.setBackgroundResource(R.drawable.chat_left);
			else
				return;
		} else {
			if (bubble.getSource() == 1)
				cbc.setBackgroundResource(R.drawable.chat_right_selected);
			else if (bubble.getSource() == 2)
				cbc.setBackgroundResource(R.drawable.chat_left_selected);
			else
				return;
		}
		// Update bubble text and text background colors
		int childCount = cbc.getChildCount();
		// Walks two levels: the bubble's direct children, then the TextViews inside the
		// sender-and-time and message containers.
		for (int j = 0; j < childCount; j++) {
			// cycle through bubble constituent containers
			View view = cbc.getChildAt(j);
			int childViewId = view.getId();
			// Sender and time labels hold plain text, so setting the text colour is enough for
			// them.
			if (childViewId == R.id.userIdandTimeContainer) {
				// User ID and Time strings are in the userIdandTimeContainer
				int childViewsChildCount = ((LinearLayout) view)
						.getChildCount();
				for (int i = 0; i < childViewsChildCount; i++) {
					// cycle through children of the userIdandTimeContainer
					// containers
					View userIdandTimeContainerChild = ((LinearLayout) view)
							.getChildAt(i);
					if (userIdandTimeContainerChild instanceof TextView) {
						if (origStates) {// restore to default colors
							((TextView) userIdandTimeContainerChild)
							.setTextColor(MESSAGE_CONTENT_COLOR);
						} else {
							((TextView) userIdandTimeContainerChild)
							.setTextColor(getResources().getColor(
									R.color.white));
						}
					}
				}
			} else if (childViewId == R.id.messageContainer) {
				// Message content strings are in the messageContainer
				int childViewsChildCount = ((LinearLayout) view)
						.getChildCount();
				for (int i = 0; i < childViewsChildCount; i++) {
					// cycle through children of the messageContainer containers
					View messageContainerChild = ((LinearLayout) view)
							.getChildAt(i);
					if (messageContainerChild instanceof TextView) {
						// Message text carries spans such as links, so a full-length colour span
						// is laid over it as well as setting the text colour.
						Spannable spans = (Spannable) ((TextView) messageContainerChild)
								.getText();
						if (origStates) {// restore to default colors
							spans.setSpan(
									new ForegroundColorSpan(
											MESSAGE_CONTENT_COLOR),
											0,
											((TextView) messageContainerChild)
											.getText().length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							((TextView) messageContainerChild)
							.setTextColor(MESSAGE_CONTENT_COLOR);
						} else {
							spans.setSpan(
									new ForegroundColorSpan(getResources()
											.getColor(R.color.white)),
											0,
											((TextView) messageContainerChild)
											.getText().length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							((TextView) messageContainerChild)
							.setTextColor(getResources().getColor(
									R.color.white));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true only when a bubble was present and the item was copy, resend, remove or remove
	 * all.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		if (item != null) {
			ConversationBubbleContainer.ConversationBubbleContextMenuInfo info = (ConversationBubbleContainer.ConversationBubbleContextMenuInfo) item
					.getMenuInfo();
			ConversationBubble bubble = null;
			if (info != null) {
				bubble = info.bubble;
			}
			// Without a bubble in the menu info nothing is done.
			if (bubble != null) {
				switch (item.getItemId()) {
				case R.id.conversation_bubble_context_copy:
					ClipboardManager clipboard = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
					// The stored message is HTML; Html.fromHtml strips the markup so plain text
					// goes to the clipboard.
					clipboard.setText(Html.fromHtml(bubble
							.getOriginalMessages()).toString());
					result = true;
					break;

				case R.id.conversation_bubble_context_resend:
					// Resends the bubble and redraws so its state indicator changes.
					bubble.sendMessage();
					updateConversation();
					result = true;
					break;

				case R.id.conversation_bubble_context_remove:
					// Removing an in-progress or stopped message asks the manager to send the next
					// queued one; an in-progress send is cancelled first.
					boolean sendNextInQueue = false;
					if (bubble.isMessageInProgress()) {
						bubble.cancelSendMessage();
						sendNextInQueue = true;
					}

					if (bubble.isMessageStopped()) {
						sendNextInQueue = true;
					}

					// Removal goes through the manager, which owns the outgoing queue.
					if (mConversationManager != null) {
						mConversationManager.deleteOutgoingMessage(bubble,
								sendNextInQueue);
					}

					updateConversation();
					result = true;
					break;
				case R.id.conversation_bubble_context_remove_all:
					// Drops every outgoing bubble of this conversation.
					mConversationManager.deleteAllOutgoing(mConversation);
					updateConversation();
					result = true;
					break;
				default:
					break;
				}
			}
		}

		return result;
	}

	public UserProxy getBuddy() {
		return mBuddyUserProxy;
	}

	/**
	 * Given to ConversationManager.playVoiceNote; clears the element's playing flag when the same
	 * path stops and redraws when asked.
	 */
	public static class VoiceNotePlayCallback implements VoiceNotePlayListener {
		private String mPath;
		private MessageElement mMessageElement;
		private ConversationListAdapter mAdapter;

		VoiceNotePlayCallback(String path, MessageElement messageElement,
				ConversationListAdapter adapter) {
			mPath = path;
			mMessageElement = messageElement;
			mAdapter = adapter;
		}

		@Override
		public void onPlayStopped(String path, boolean updateUI) {
			if (Globals.tracing())
				Log.d("aim", "VoiceNotePlayCallback.onPlayStopped()");
			// The stopped path must match the one this callback was created for, ignoring case;
			// empty paths never match.
			if (mMessageElement != null && !StringUtil.isNullOrEmpty(mPath)
					&& !StringUtil.isNullOrEmpty(path)
					&& mPath.equalsIgnoreCase(path)) {
				mMessageElement.setIsPlayingVoiceNote(false);
				if (updateUI && mAdapter != null) {
					if (Globals.tracing())
						Log.d("aim",
								"VoiceNotePlayCallback.onPlayStopped() - calling mAdapter.notifyDataSetChanged()");
					// Redraw swaps the stop icon back to play on the row.
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * History pull: a conversation with start and end times over 0 needs one fetch with 15;
	 * otherwise a fetch with 0 runs first and its completion starts a fetch with nToGet of 15.
	 * Both end in restoreConversation with this view.
	 */
	private void loadMore() {
		// Missing buddies are taken from ConversationActivity so the fetch has a user to ask for.
		if (mConversation.getBuddy() == null)
			mConversation.setBuddy(ConversationActivity.getCurrentBuddy());
		// Non-IMServ buddies pass 2 and IMServ buddies 1 as the fetch's type argument; the inner
		// fetch below uses the same mapping.
		if (mConversation.getStartTime() > 0 && mConversation.getEndTime() > 0) {
			mConversationManager.fetchStoredIMs(mConversation, mConversation
					.getBuddy().getUser(),
					!mConversation.getBuddy().isIMServ() ? 2 : 1, 15,
					new FetchStoredIMs.Listener() {
				@Override
				public void onCompleted(Conversation conv,
						StoredIMsList storedIMList) {
					// A list that came back is first stored locally; restoreConversation runs
					// whether or not a list came back.
					if (storedIMList != null
							&& storedIMList.getStoredIMs() != null
							&& storedIMList.getStoredIMs().size() >= 0) {
						conv.addHostImServImListToDatabase(storedIMList
								.getStoredIMs());
						mConversationManager.restoreConversation(
								mConversation, ConversationView.this);
					} else {
						mConversationManager.restoreConversation(
								mConversation, ConversationView.this);
					}

				}
			});
		} else {
			// First step of the two-step fetch; its own result is not used, only its completion.
			mConversationManager.fetchStoredIMs(mConversation, mConversation
					.getBuddy().getUser(),
					!mConversation.getBuddy().isIMServ() ? 2 : 1, 0,
					new FetchStoredIMs.Listener() {
				@Override
				public void onCompleted(Conversation conv,
						StoredIMsList storedIMList) {
					// The second step runs only when the conversation has a buddy.
					int nToGet = 15;

					UserProxy buddy = conv.getBuddy();
					if (buddy != null) {
						// IMServ buddies pass 1 and others 2, the same choice as the first step.
						mConversationManager.fetchStoredIMs(conv,
								buddy.getUser(), buddy.isIMServ() ? 1
										: 2, nToGet,
										new FetchStoredIMs.Listener() {
									@Override
									public void onCompleted(
											Conversation conv,
											StoredIMsList storedIMList) {
										if (storedIMList != null
												&& storedIMList
												.getStoredIMs() != null
												&& storedIMList
												.getStoredIMs()
												.size() >= 0) {
											conv.addHostImServImListToDatabase(storedIMList
													.getStoredIMs());
											mConversationManager
											.restoreConversation(
													mConversation,
													ConversationView.this);
										} else {
											mConversationManager
											.restoreConversation(
													mConversation,
													ConversationView.this);
										}
									}
								});
					}
				}
			});
		}
	}

	/**
	 * Called once stored IMs are in place: refreshes the chat tab, the off-the-record markers and
	 * the rows, then ends the pull-to-refresh state.
	 */
	public void finishFetchStoreIMs(Conversation conv) {
		TabHostActivity tabHostActivity = TabHostActivity.get();
		if (tabHostActivity != null) {
			tabHostActivity.notifyChatTabDataSetChanged();
		}
		// Markers are rebuilt before the redraw so restored history shows the current
		// off-the-record state.
		conv.updateOffTheRecordBubbles();

		updateConversation();
		// With no more remote or local history, further pulls are disabled.
		if (!conv.isMoreRemotelyStoredHistory()
				&& !conv.isMoreLocalStoredHistoryMessages()) {
			mConversationListView.setMoreHistory(false);
			// If the group chat has archiving off, the toast explains why history ends.
			if (!isConversationArchiveEnabled()) {
				Toast.makeText(mContext, R.string.im_logging_not_enabled,
						Toast.LENGTH_LONG).show();
			}
		}
		// Reached on every path, so the refresh spinner stops after each fetch.
		mConversationListView.onRefreshComplete();
	}

	/**
	 * Stops location listening, drops any fix and recomputes the send button; on a device without
	 * location it does nothing.
	 */
	public void clearLocationHelper() {
		if (Globals.sHasLocation) {
			mAttachButton.setSelected(false);
			AIMLocationManager locationManager = mSession
					.getAIMLocationManager();
			if (locationManager != null) {
				locationManager.viewStopListening(mViewLocationListener);
			}
			mCurrentLocation = null;
			mIsListeningLocationChange = false;
			// Send stays enabled only if there is text or a photo, e.g. an empty field with no
			// photo disables it.
			mSendButton.setEnabled(mIMConversationInputText.length() > 0
					|| hasPhotoAttached() ? true : false);
		}

	}

	// whether a local or remote photo is attached
	public boolean hasPhotoAttached() {
		// An empty URL string counts as no remote photo.
		return (mLocalImageUri != null || !StringUtil
				.isNullOrEmpty(mImageUrl)) ? true : false;
	}

	/**
	 * Drops both photo kinds from the view and the conversation and unmarks the attach button;
	 * send then depends on the text alone.
	 */
	public void clearAttachedPhoto() {
		mAttachButton.setSelected(false);

		mLocalImageUri = null;
		mImageUrl = null;
		mImageThumbnailUrl = null;
		passLocalImageUriToConversation();
		passImageUrlToConversation();

		if (mConversation != null) {
			mConversation.setLocalImageUri(null);
			mConversation.setImageUrl(null);
			mConversation.setImageThumbnailUrl(null);
		}
		mSendButton.setEnabled(mIMConversationInputText.length() > 0 ? true
				: false);
	}

	/**
	 * Hides the keyboard before opening the viewer. The local URI is passed, or the remote URL
	 * when no local photo is attached.
	 */
	private void viewAttachedPhoto() {

		final InputMethodManager inputMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		View compose = mConversationActivity.getCurrentFocus();
		// getCurrentFocus can be null; a new detached View has no window token, in which case the
		// hide request does nothing.
		if (compose == null) {
			compose = new View(mContext);
		}
		inputMethodManager.hideSoftInputFromWindow(compose.getWindowToken(), 0);

		Intent intent = new Intent(mContext,
				ConversationSinglePhotoDisplayActivity.class);
		// A local photo takes precedence; otherwise the remote URL is sent with the remote type.
		if (mLocalImageUri != null) {
			intent.putExtra(PHOTO_URLS_EXTRA_NAME, mLocalImageUri.toString());
			intent.putExtra(PHOTO_SOURCE, LOCAL_IMAGE_KEY);
		} else {
			intent.putExtra(PHOTO_URLS_EXTRA_NAME, mImageUrl);
			intent.putExtra(PHOTO_SOURCE, REMOTE_IMAGE_KEY_TYPE);
		}
		mContext.startActivity(intent);
	}

	/**
	 * Mirrors mLocalImageUri into the conversation, null included, so the conversation matches the
	 * view after each change.
	 */
	private void passLocalImageUriToConversation() {
		// Set the local image URI that was added to the conversation
		if (mConversation != null) {
			if (mLocalImageUri != null) {
				mConversation.setLocalImageUri(mLocalImageUri);
			} else {
				mConversation.setLocalImageUri(null);
			}
		}
	}

	/**
	 * Mirrors the remote URL and thumbnail URL into the conversation, nulls included.
	 */
	private void passImageUrlToConversation() {

		if (mConversation != null) {
			if (mImageUrl != null) {
				mConversation.setImageUrl(mImageUrl);
			} else {
				mConversation.setImageUrl(null);
			}
			if (mImageThumbnailUrl != null) {
				mConversation.setImageThumbnailUrl(mImageThumbnailUrl);
			} else {
				mConversation.setImageThumbnailUrl(null);
			}
		}

	}

	/**
	 * Changes the static image size shared by all instances and adapters; later row binds use it.
	 */
	public void updateConversationViewImageWidthHeight(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	/**
	 * Fits a bitmap to mImageWidth by mImageHeight: wide enough images are cropped from the
	 * top-left corner, narrower ones are scaled up to the width and cropped to the height around
	 * the centre.
	 */
	private static Bitmap getImageViewBitmap(Bitmap res) {
		// With 444 by 250, a 600 by 400 image is cropped to 444 by 250 from its corner; a 600 by
		// 200 image is too short to crop and comes back unchanged.
		if (res.getWidth() >= mImageWidth) {
			if (res.getHeight() >= mImageHeight) {
				res = Bitmap.createBitmap(res, 0, 0, mImageWidth, mImageHeight);
			}
		} else {
			// A 222 by 300 image gets a ratio of 2.0 and is scaled to 444 by 600.
			float ratio = (float) (mImageWidth / (float) res.getWidth());
			float heightf = (float) (res.getHeight() * ratio);
			res = Bitmap.createScaledBitmap(res, mImageWidth, (int) heightf,
					true);
			if (res.getHeight() < mImageHeight) {
				res = Bitmap.createBitmap(res, 0, 0, mImageWidth,
						res.getHeight());
			} else {
				// The crop is centred: for 600 high, the offset is 300 minus 125, 175, giving rows
				// 175 to 424.
				int heightOffsetForCrop = res.getHeight() / 2 - mImageHeight
						/ 2;
				res = Bitmap.createBitmap(res, 0, heightOffsetForCrop,
						mImageWidth, mImageHeight);
			}
		}

		return (res);

	}

	/**
	 * Derives orientation from the display size instead of the configuration.
	 */
	private int getScreenOrientation() {
		Display getOrient = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		// if view width and height are the same then default orientation to be
		// landscape
		if (getOrient.getWidth() == getOrient.getHeight()) {
			// A square display counts as landscape.
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (getOrient.getWidth() < getOrient.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}

	/**
	 * Keeps mIsTyping in step with what was last sent, true only after "typing", and runs the
	 * SetTyping transaction for the target.
	 */
	private void setTyping(final String target, String typingStatus) {
		if ("typing".equals(typingStatus)) {
			mIsTyping = true;
		} else {
			mIsTyping = false;
		}

		new SetTyping(target, typingStatus).execute();
	}

	/**
	 * Toggles the buddy's off-the-record setting through the buddy list manager and refreshes the
	 * markers when the server confirms.
	 */
	public void setOffTheRecord() {
		if (mBuddyUserProxy != null && mBuddyListManager != null
				&& mConversation != null) {
			mBuddyListManager.setOffTheRecord(mBuddyUserProxy,
					!mBuddyUserProxy.getUser().isOffTheRecord(),
					new SetOffTheRecord.Listener() {
						@Override
						public void onCompleted(boolean offTheRecord) {
							updateOffTheRecord();
						}
					});
		}
	}

	public Conversation getConversation() {
		return mConversation;
	}

	/**
	 * Writes the text to both the field and the conversation so a later pause and resume keep it;
	 * null is ignored.
	 */
	public void setConversationInputText(String text) {
		if (text != null) {
			if (mIMConversationInputText != null) {
				mIMConversationInputText.setText(text);
			}
			if (mConversation != null) {
				mConversation.setTextInputField(text);
			}
		}
	}

	/**
	 * Sets only the local URI in the view and conversation; the remote URL fields and the attach
	 * button are left as they are.
	 */
	public void setAttachmentUri(Uri uri) {
		if (uri != null) {
			mLocalImageUri = uri;
			if (mConversation != null) {
				mConversation.setLocalImageUri(uri);
			}
		}
	}

	/**
	 * Lists transient bubbles first and then outgoing ones, building rows from chatbubble or
	 * picnic_notification_bubble layouts; each row's look is chosen by the bubble's source value.
	 */
	static class ConversationListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		/**
		 * Points at this adapter so anonymous callbacks and VoiceNotePlayCallback, where this
		 * means something else, can trigger a redraw.
		 */
		ConversationListAdapter cla;

		private Context mContext;

		private Conversation mConversation;

		/**
		 * Caches the row's child views; the switch methods set their visibility and alignment for
		 * the bubble's source.
		 */
		private static class ConversationListItemViewHolder {
			TextView mChatSender; // < TextView with the Buddy's name at the
									// top of a chat bubble
			TextView mChatTime; // < TextView with time at the top of a chat
			// bubble
			LinearLayout mMessageContainer; // < content area with text,
			// images and other elements of a
			// chatbubble

			ConversationBubbleContainer mBubbleContainer; // < chat bubble
														 // container

			ImageView mBuddyIcon; // < ImageView with the contact buddy icon

			/**
			 * Wrappers around the avatars are what get shown or hidden, not the ImageViews
			 * themselves.
			 */
			View mBuddyIconWrapper;
			ImageView mUserIcon; // < ImageView with the user buddy icon
			View mUserIconWrapper;
			LinearLayout mBubbleLayout;
			LinearLayout mWholeBubbleContainer;
			ProgressBar mSendingMessageProgressbar;
			ImageView mSendingMessageFailIcon;
			TextView mSeparatorTimeStamp;
			LinearLayout mOffTheRecordLayoutTop;
			LinearLayout mOffTheRecordLayoutBottom;
			String mBuddyIconUrl; // the url of the buddy icon shown
			byte mSource;

			/**
			 * Separator rows hide the bubble and off-the-record bars and show only the timestamp
			 * line.
			 */
			public void switchSeparatorConversationView(Context context,
					ConversationBubble bubble) {
				if (mWholeBubbleContainer != null) {
					mWholeBubbleContainer.setVisibility(View.GONE);
				}
				if (mSeparatorTimeStamp != null) {
					mSeparatorTimeStamp.setVisibility(View.VISIBLE);
				}

				if (mOffTheRecordLayoutTop != null)
					mOffTheRecordLayoutTop.setVisibility(View.GONE);
				if (mOffTheRecordLayoutBottom != null) {
					mOffTheRecordLayoutBottom.setVisibility(View.GONE);
				}
			}

			/**
			 * Off-the-record marker rows: source 6 shows the top bar, other sources routed here,
			 * such as 7, the bottom bar.
			 */
			public void switchOffTheRecordConversationView(Context context,
					ConversationBubble bubble) {
				if (mWholeBubbleContainer != null) {
					mWholeBubbleContainer.setVisibility(View.GONE);
				}
				if (mSeparatorTimeStamp != null) {
					mSeparatorTimeStamp.setVisibility(View.GONE);
				}

				if (bubble.getSource() == 6) {
					if (mOffTheRecordLayoutTop != null)
						mOffTheRecordLayoutTop.setVisibility(View.VISIBLE);
					if (mOffTheRecordLayoutBottom != null) {
						mOffTheRecordLayoutBottom.setVisibility(View.GONE);
					}
				} else {
					if (mOffTheRecordLayoutTop != null)
						mOffTheRecordLayoutTop.setVisibility(View.GONE);
					if (mOffTheRecordLayoutBottom != null) {
						mOffTheRecordLayoutBottom.setVisibility(View.VISIBLE);
					}
				}

			}

			/**
			 * Buddy messages: left-hand bubble with the buddy's avatar; SMS buddies use the group
			 * placeholder while the icon loads.
			 */
			public void switchToBuddyConversationView(Context context,
					ConversationBubble bubble) {
				if (mChatSender != null) {
				}
				if (mChatTime != null) {
					mChatTime.setVisibility(View.VISIBLE);
					mChatTime.setTextColor(TIME_COLOR);
				}
				if (mBuddyIcon != null) {
					mBuddyIconWrapper.setVisibility(View.VISIBLE);
				}
				if (mUserIcon != null) {
					mUserIconWrapper.setVisibility(View.GONE);
				}
				if (bubble != null && mBuddyIcon != null) {
					UserProxy user = bubble.getConversation().getBuddy();
					if (user != null) {
						// The placeholder depends on whether the conversation is an SMS one.
						int placeholderId = user.isSMS() ? R.drawable.group_regular
								: R.drawable.placeholderbuddy;
						mBuddyIconUrl = user.getUser().getBuddyIconURL();

						// Get proper buddy icon if conversation is with an
						// IMServ
						if (user.isIMServ()) {
							// In a group chat the avatar is the actual sender's, looked up in the
							// buddy list; without a known icon it keeps the group's own.
							String senderAimID = bubble.getSenderAimID();
							BuddyListManager blm = Globals.getSession()
									.getBuddyListManager();
							UserProxy userProxy = blm.getUser(senderAimID);
							if (userProxy != null
									&& userProxy.getUser() != null
									&& userProxy.getUser()
									.getBuddyIconURL() != null) {
								User mtmpUser = userProxy.getUser();
								mBuddyIconUrl = mtmpUser.getBuddyIconURL();
							}
						}

						// The placeholder shows until the URL loads; a null URL keeps it.
						AIMUtils.loadUrlIntoImageViewWithPlaceholder(
								mBuddyIconUrl, mBuddyIcon, placeholderId);
					}
					mBuddyIconWrapper.setVisibility(View.VISIBLE);
				}

				// false selects the left-hand buddy bubble.
				if (mBubbleContainer != null) {
					formatBubbleRightOrLeft(mBubbleContainer, mBubbleLayout,
							false);
				}

				hideTimestampHelper();

				if (mOffTheRecordLayoutTop != null)
					mOffTheRecordLayoutTop.setVisibility(View.GONE);
				if (mOffTheRecordLayoutBottom != null)
					mOffTheRecordLayoutBottom.setVisibility(View.GONE);
			}

			/**
			 * The user's own messages: right-hand bubble with the session user's avatar; the buddy
			 * avatar is hidden.
			 */
			public void switchToUserConversationView(Context context,
					ConversationBubble bubble) {
				if (mChatSender != null) {
				}
				if (mChatTime != null) {
					mChatTime.setVisibility(View.VISIBLE);
					mChatTime.setTextColor(TIME_COLOR);
				}

				if (mBuddyIcon != null) {
					mBuddyIconWrapper.setVisibility(View.GONE);
				}
				if (bubble != null && mUserIcon != null) {
					// The session user's icon URL is read on each bind.
					User user = Globals.getSession().getUser();
					if (user != null) {
						AIMUtils.loadUrlIntoImageViewWithPlaceholder(
								user.getBuddyIconURL(), mUserIcon,
								R.drawable.placeholderbuddy);
					}
					mUserIconWrapper.setVisibility(View.VISIBLE);
				}

				if (mBubbleContainer != null) {
					formatBubbleRightOrLeft(mBubbleContainer, mBubbleLayout,
							true);
				}

				hideTimestampHelper();

				if (mOffTheRecordLayoutTop != null)
					mOffTheRecordLayoutTop.setVisibility(View.GONE);
				if (mOffTheRecordLayoutBottom != null)
					mOffTheRecordLayoutBottom.setVisibility(View.GONE);
			}

			/**
			 * Fallback for unknown sources: sender and time shown in dark red in a right-hand
			 * bubble, with the user avatar hidden.
			 */
			public void switchToDefaultView(Context context) {

				int color = context.getResources().getColor(R.color.dark_red);
				if (mChatSender != null) {
					mChatSender.setVisibility(View.VISIBLE);
					mChatSender.setTextColor(color);
				}
				if (mChatTime != null) {
					mChatTime.setVisibility(View.VISIBLE);
					mChatTime.setTextColor(color);
				}

				if (mUserIcon != null) {
					mUserIconWrapper.setVisibility(View.GONE);
				}

				if (mBubbleContainer != null) {
					formatBubbleRightOrLeft(mBubbleContainer, mBubbleLayout,
							true);
				}

				hideTimestampHelper();

				if (mOffTheRecordLayoutTop != null)
					mOffTheRecordLayoutTop.setVisibility(View.GONE);
				if (mOffTheRecordLayoutBottom != null)
					mOffTheRecordLayoutBottom.setVisibility(View.GONE);
			}

			/**
			 * Shows the bubble and hides the separator line, undoing a separator layout on a
			 * recycled row.
			 */
			private void hideTimestampHelper() {
				if (mWholeBubbleContainer != null)
					mWholeBubbleContainer.setVisibility(View.VISIBLE);
				if (mSeparatorTimeStamp != null)
					mSeparatorTimeStamp.setVisibility(View.GONE);

			}

			/**
			 * Failed send: spinner hidden, failure icon shown.
			 */
			public void showSendStopped() {
				if (mSendingMessageProgressbar != null) {
					mSendingMessageProgressbar.setVisibility(View.GONE);
				}
				if (mSendingMessageFailIcon != null) {
					mSendingMessageFailIcon.setVisibility(View.VISIBLE);
				}
			}

			/**
			 * Send in progress: spinner shown, failure icon hidden.
			 */
			public void showSendInProgress() {
				if (mSendingMessageProgressbar != null) {
					mSendingMessageProgressbar.setVisibility(View.VISIBLE);
				}
				if (mSendingMessageFailIcon != null) {
					mSendingMessageFailIcon.setVisibility(View.GONE);
				}
			}

			/**
			 * Delivered, and also used for received messages so a recycled row loses any old
			 * indicator.
			 */
			public void showSendSucceeded() {
				if (mSendingMessageProgressbar != null) {
					mSendingMessageProgressbar.setVisibility(View.GONE);
				}
				if (mSendingMessageFailIcon != null) {
					mSendingMessageFailIcon.setVisibility(View.GONE);
				}
			}

			/**
			 * Queued messages show neither indicator.
			 */
			public void showSendInQueue() {
				if (mSendingMessageProgressbar != null) {
					mSendingMessageProgressbar.setVisibility(View.GONE);
				}
				if (mSendingMessageFailIcon != null) {
					mSendingMessageFailIcon.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Binds to one conversation; later changes reach the rows through notifyDataSetChanged.
		 */
		public ConversationListAdapter(Context context, Conversation conv) {
			mContext = context;
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

			mConversation = conv;
			if (Globals.tracing()) {
				if (conv != null) {
					if (conv.getBuddy() != null) {
						Log.i("aim",
								"ConversationListAdapter() instantiated.  getBuddy().getLabel()="
										+ conv.getBuddy().getLabel() + " class="
										+ context.getClass().getSimpleName());
					}
				}
			}
			// Set here so callbacks created during row binding can reach the adapter.
			cla = this;
		}

		/**
		 * Two layouts, so the list recycles a row only into a row of the same layout.
		 */
		public int getViewTypeCount() {
			return (2);
		}

		/**
		 * Source 5 maps to type 1 (picnic layout) and others to type 0; -1, the ignore type in
		 * AdapterView, is returned when no bubble exists.
		 */
		public int getItemViewType(int position) {
			int ret = -1;
			Object o = getItem(position);
			if (o instanceof ConversationBubble) {
				ConversationBubble b = (ConversationBubble) o;
				if (b != null) {
					ret = b.getSource() == 5 ? 1 : 0;
				}

			}

			return (ret);
		}

		/**
		 * Transient and outgoing bubbles are shown as one list; 10 plus 2 gives 12 rows.
		 */
		public int getCount() {
			return mConversation != null ? mConversation.getBubbleCount()
					+ mConversation.getOutgoingBubbleCount() : 0;
		}

		/**
		 * Positions past the transient bubbles index the outgoing list: with 10 transient bubbles,
		 * position 11 returns outgoing bubble 1.
		 */
		public Object getItem(int position) {
			ConversationBubble ret = null;
			if (null == mConversation) {
				position = -1;
			} else {
				int transientCount = mConversation.getBubbleCount();

				if (position >= transientCount) {
					position = position - transientCount;
					ret = mConversation.getOutgoingBubbleAt(position);
				} else {
					ret = mConversation.getBubbleAt(position);
				}
			}

			return (ret);
		}

		/**
		 * Ids are plain positions, so they shift when bubbles are inserted.
		 */
		public long getItemId(int position) {
			return (position);
		}

		/**
		 * Bolds str from nameStartOffset through nameNumChars inclusive, the second index being an
		 * end position; "bob joined" with 0 and 2 bolds "bob".
		 */
		public SpannableStringBuilder buildPicnicString(String str,
				int nameStartOffset, int nameNumChars) {

			SpannableStringBuilder nameWithIconSpan = new SpannableStringBuilder();
			// make a string section bold
			if (StringUtil.isNullOrEmpty(str) || nameStartOffset < 0
					|| nameStartOffset >= str.length()
					|| nameNumChars < nameStartOffset
					|| nameNumChars >= str.length()) {

				// Invalid or out-of-range bounds return the text unbolded; an end index equal to
				// the length is rejected.
				nameWithIconSpan.append(str);
				return nameWithIconSpan;
			}
			StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD); // Span
																		 // to
																		 // make
																		 // text
																		 // bold
			nameWithIconSpan.append(str);
			// The span end is exclusive, hence the +1 on the inclusive end index.
			nameWithIconSpan.setSpan(b, nameStartOffset, nameNumChars + 1, 0);

			return nameWithIconSpan;
		}

		/**
		 * Row for source 5 bubbles: only the text elements, with the sender id bolded at the
		 * start, plus a tappable avatar.
		 */
		private View getPicnicNotificationView(int position, View convertView,
				ViewGroup parent) {

			ConversationBubble b = (ConversationBubble) getItem(position);
			if (b == null) {
				return null;
			}

			final ConversationBubble chatBubble = b;
			final ConversationListItemViewHolder holder;

			// New rows get their holder stored as the view tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.picnic_notification_bubble, null);
				convertView.setDrawingCacheEnabled(false);

				// Creates a ViewHolder and store references to the
				// views we want to bind data to.
				holder = new ConversationListItemViewHolder();

				// Used to house the text and images when the picnic bubble
				// message is displayed
				holder.mMessageContainer = (LinearLayout) convertView
						.findViewById(R.id.messageContainer);

				holder.mBubbleContainer = (ConversationBubbleContainer) convertView
						.findViewById(R.id.imConvoLayout);

				holder.mBuddyIcon = (ImageView) convertView
						.findViewById(R.id.buddy_icon);

				holder.mBuddyIconWrapper = convertView
						.findViewById(R.id.buddy_icon_wrapper);

				// mSource is refreshed on both paths so it tracks the bubble now bound.
				holder.mSource = chatBubble.getSource();

				// Bind the data efficiently with the holder.
				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ConversationListItemViewHolder) convertView.getTag();

				// clear all except for the message container views
				holder.mMessageContainer.removeAllViews();
				// Recycled rows drop old content and show the placeholder before the new avatar
				// loads.
				holder.mBuddyIcon
						.setImageResource(R.drawable.placeholderbuddy);
				holder.mSource = chatBubble.getSource();

				holder.mBuddyIconUrl = null;
			}

			final ConversationListItemViewHolder finalViewHolder = holder;

			// Tapping the avatar opens the sender's details, tagged as coming from a group chat.
			holder.mBuddyIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (finalViewHolder != null && chatBubble != null) {
						String uniqueUserId = chatBubble.getSenderAimID();
						if (!StringUtil.isNullOrEmpty(uniqueUserId)) {
							Intent intent = new Intent(mContext,
									BuddyDetailsActivity.class);
							intent.putExtra(
									"buddyDetailsActivityUniqueId",
									uniqueUserId);
							intent.putExtra(
									"buddyDetailsActivityCallingActivity",
									"groupchat_conversationview.class");
							mContext.startActivity(intent);
						}
					}
				}
			});

			// iterate through messages
			ArrayList<Message> msges = chatBubble.getMessageList();
			// Elements other than text are skipped in this layout.
			for (Message m : msges) {

				// iterate through elements in a message
				ArrayList<MessageElement> els = m.getElementList();
				for (MessageElement el : els) {

					if (el.isText()) {
						TextView tv = new TextView(mContext);
						tv.setTypeface(Globals.sAdelleSans_Light);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								Globals.sUseLargerFont ? 20 : 14);
						String str = el.getText().toString();
						if (!StringUtil.isNullOrEmpty(str)) {
							String senderAimId = chatBubble.getSenderAimID();
							if (!StringUtil.isNullOrEmpty(senderAimId)) {
								// Bolds as many leading characters as the sender id has: sender
								// "bob" gives end 2 and bolds characters 0 to 2 of the message.
								tv.setText(buildPicnicString(str, 0,
										senderAimId.length() - 1));

							} else {
								tv.setText(str);
							}
							tv.setTextColor(MESSAGE_CONTENT_COLOR);
							holder.mMessageContainer.addView(tv);
						}

					}
				}
			}

			// The avatar comes from the session user when the sender matches them, ignoring case,
			// otherwise from the buddy list.
			if (chatBubble != null && holder.mBuddyIcon != null) {
				User user = Globals.getSession().getMyInfo();
				String messageSenderAimID = chatBubble.getSenderAimID();
				if (messageSenderAimID
						.equalsIgnoreCase(user.getAimId())) {
					// If message is being sent from the session User, set
					// the buddyIcon with the session User's BuddyIcon URL
					holder.mBuddyIconUrl = Globals.getSession().getMyInfo()
							.getBuddyIconURL();
				} else // sender is some other user
				{
					BuddyListManager blm = Globals.getSession()
							.getBuddyListManager();
					// Senders not in the buddy list keep a null URL and the placeholder.
					UserProxy userProxy = blm.getUser(messageSenderAimID);
					if (userProxy != null && userProxy.getUser() != null
							&& userProxy.getUser().getBuddyIconURL() != null) {
						holder.mBuddyIconUrl = userProxy.getUser()
								.getBuddyIconURL();
					}
				}
				AIMUtils.loadUrlIntoImageViewWithPlaceholder(
						holder.mBuddyIconUrl, holder.mBuddyIcon,
						R.drawable.placeholderbuddy);
				if (holder.mBuddyIconWrapper != null) {
					holder.mBuddyIconWrapper.setVisibility(View.VISIBLE);
				}
			}
			return convertView;

		}

		/**
		 * Builds a row for every source other than 5: sender label, time, images, voice notes and
		 * text, then the source's layout, the send state, the background and the sender label
		 * visibility.
		 */
		private View getIMView(int position, View convertView, ViewGroup parent) {

			ConversationBubble b = (ConversationBubble) getItem(position);
			if (b == null) {
				return null;
			}

			final ConversationBubble chatBubble = b;
			final ConversationListItemViewHolder holder;

			// New rows are registered for the context menu.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.chatbubble, parent,
						false);

				// Creates a ViewHolder and store references to the
				// views we want to bind data to.
				holder = new ConversationListItemViewHolder();

				holder.mChatSender = (TextView) convertView
						.findViewById(R.id.convSender);
				holder.mChatSender.setTypeface(Globals.sAdelleSans_SemiBold);

				holder.mChatTime = (TextView) convertView
						.findViewById(R.id.convTime);
				holder.mChatTime.setTypeface(Globals.sAdelleSans_Regular);

				// Used to house the text and images of the bubble
				holder.mMessageContainer = (LinearLayout) convertView
						.findViewById(R.id.messageContainer);

				holder.mBubbleContainer = (ConversationBubbleContainer) convertView
						.findViewById(R.id.imConvoLayout);

				holder.mBuddyIcon = (ImageView) convertView
						.findViewById(R.id.buddy_icon);
				holder.mUserIcon = (ImageView) convertView
						.findViewById(R.id.user_buddy_icon);

				holder.mBuddyIconWrapper = convertView
						.findViewById(R.id.buddy_icon_wrapper);
				holder.mUserIconWrapper = convertView
						.findViewById(R.id.user_buddy_icon_wrapper);

				holder.mBubbleLayout = (LinearLayout) convertView
						.findViewById(R.id.bubble_layout);
				holder.mWholeBubbleContainer = (LinearLayout) convertView
						.findViewById(R.id.whole_bubble_container);
				holder.mSendingMessageProgressbar = (ProgressBar) convertView
						.findViewById(R.id.sendingMessageProgressbar);

				holder.mSendingMessageFailIcon = (ImageView) convertView
						.findViewById(R.id.sendingStatusFailIcon);
				holder.mSeparatorTimeStamp = (TextView) convertView
						.findViewById(R.id.separatorTimeStamp);
				holder.mSeparatorTimeStamp
						.setTypeface(Globals.sAdelleSans_Regular);

				holder.mOffTheRecordLayoutTop = (LinearLayout) convertView
						.findViewById(R.id.offTheRecordLayoutTop);
				holder.mOffTheRecordLayoutBottom = (LinearLayout) convertView
						.findViewById(R.id.offTheRecordLayoutBottom);
				holder.mSource = chatBubble.getSource();

				// Bind the data efficiently with the holder.
				convertView.setTag(holder);

				((Activity) mContext).registerForContextMenu(holder.mBubbleContainer);
				// A plain tap on the bubble opens the same context menu as a long press.
				holder.mBubbleContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity)mContext).openContextMenu( v );
                    }
                });
			}

			else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ConversationListItemViewHolder) convertView.getTag();

				// clear all except for the message container views
				holder.mMessageContainer.removeAllViews();
				// Recycled rows drop their old content and reset both avatars, since the row may
				// have belonged to another sender.
				holder.mBuddyIcon
						.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderBuddyIcon());
				if (holder.mUserIcon != null) {
					holder.mUserIcon
							.setImageBitmap(AIMUtils.getRoundedCornerPlaceholderBuddyIcon());
				}
				holder.mSource = chatBubble.getSource();

				holder.mBuddyIconUrl = null; // set to null so that image loader is called
			}

			if (holder != null) {
				// Sender and time sizes follow the larger-font preference on every bind, so
				// recycled rows pick up a changed preference.
				holder.mChatSender
						.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								Globals.sUseLargerFont ? 18 : 14);
				holder.mChatTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Globals.sUseLargerFont ? 14 : 10);
			}

			if (Globals.tracing()) {
				Log.d("aim", "getIMView() start: getTime()="
						+ chatBubble.getTime() + "  hasImage()="
						+ chatBubble.hasImage() + " ID: "
						+ chatBubble.getMessageId());
			}
			// The container keeps the bound bubble for the context menu built from it.
			holder.mBubbleContainer.setBubble(chatBubble);

			final ConversationListItemViewHolder finalViewHolder = holder;
			// The avatar opens the sender's details; the caller tag says group chat when the
			// conversation is with an IMServ, otherwise conversation view.
			holder.mBuddyIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (finalViewHolder != null && chatBubble != null) {
						String uniqueUserId = chatBubble.getSenderAimID();
						if (!StringUtil.isNullOrEmpty(uniqueUserId)) {
							Intent intent = new Intent(mContext,
									BuddyDetailsActivity.class);
							intent.putExtra(
									"buddyDetailsActivityUniqueId",
									uniqueUserId);
							if (finalViewHolder != null
									&& chatBubble != null
									&& chatBubble.getConversation() != null
									&& chatBubble.getConversation().getBuddy() != null) {
								if (chatBubble.getConversation().getBuddy()
										.isIMServ()) {
									intent.putExtra(
											"buddyDetailsActivityCallingActivity",
											"groupchat_conversationview.class");
								} else {
									intent.putExtra(
											"buddyDetailsActivityCallingActivity",
											"conversationview.class");
								}
							} else {
								intent.putExtra(
										"buddyDetailsActivityCallingActivity",
										"conversationview.class");
							}
							mContext.startActivity(intent);
						}
					}
				}
			});
			// Source 4 rows are separators with no sender or content.
			byte src = chatBubble.getSource();
			if (src != 4) {

				// The sender label tries the buddy list label, then the session user's label if
				// the id is the current user's, then the raw id.
				String mMessageSenderAimId = chatBubble.getSenderAimID();
				if (!StringUtil.isNullOrEmpty(mMessageSenderAimId)) {
					BuddyListManager mBuddyListManager = Globals.getSession()
							.getBuddyListManager();
					UserProxy userProxy = mBuddyListManager
							.getUser(mMessageSenderAimId);
					if (userProxy != null)
						holder.mChatSender.setText(userProxy.getLabel());
					else {
						// Check for session user, since session user's info is
						// stored elsewhere in the Session object
						String mMySessionAimId = Globals.getCurrentUserAimId();
						// The session user is not in the buddy list, so the id is compared with
						// the current user's, ignoring case.
						if (!StringUtil.isNullOrEmpty(mMySessionAimId)
								&& StringUtil.equalsIgnoreCase(mMySessionAimId,
										mMessageSenderAimId)) {

							User user = null;
							if (Globals.getSession() != null) {
								user = Globals.getSession().getMyInfo();
							}
							if (user != null) {
								holder.mChatSender.setText(user.getLabel());
							} else {
								holder.mChatSender.setText(mMessageSenderAimId);
							}
						} else {
							holder.mChatSender.setText(mMessageSenderAimId);
						}
					}
				} else {
					// Without a sender id the bubble's own label is used.
					String msid = chatBubble.getSenderLabel();
					holder.mChatSender.setText(msid);
				}

				holder.mChatTime.setText(chatBubble.getTime());

				// iterate through messages
				ArrayList<Message> msges = chatBubble.getMessageList();

				// Kept outside the loops so that after them it holds the last image added, whose
				// padding is then removed.
				ImageView iv = null;
				for (Message m : msges) {
					ArrayList<MessageElement> els = m.getElementList();
					// The element count lets voice notes and text know whether another element
					// follows.
					int maxOffset = els.size();
					for (int i = 0; i < maxOffset; i++) {
						MessageElement el = els.get(i);
						if (Globals.tracing()) {
							Log.i("aim", "getIMView() element(" + i + ")"
									+ "  isImage()=" + el.isImage()
									+ " isHostImage()=" + el.isHostImage()
									+ " isLocalImage()=" + el.isLocalImage()
									+ " isText()=" + el.isText());
						}
						// Images of every kind get a placeholder first and are then filled in by a
						// location, remote or local branch.
						if (el.isImage()) {
							holder.mChatSender.setPadding(0, 0, 0, 5);
							iv = new ImageView(mContext);

							iv.setLongClickable(true);// Need this so the
							// bubble does not
							// preempt context
							// menu with gesture
							// events.
							iv.setPadding(0, 0, 0, 15);
							// Location and remote images in on-record bubbles centre their
							// placeholder with a left margin.
							if (el.isLocationImage() || el.isHostImage()) {
								if (chatBubble.isOffTheRecord() == false) {
									LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT,
											Gravity.CENTER);
									iv.setScaleType(ImageView.ScaleType.CENTER);
									Resources resource = ((Activity) mContext)
											.getResources();
									int id = el.isLocationImage() ? R.drawable.location_placeholder
											: R.drawable.photo_placeholder;
									Drawable d = resource.getDrawable(id);
									int intrinicWidth = d.getIntrinsicWidth();
									// Margin is half the spare width: 444 minus a 100 px
									// placeholder gives 172.
									int marginLength = (int) (mImageWidth - intrinicWidth) / 2;
									lparams.setMargins(marginLength, 0, 0, 0);
									iv.setLayoutParams(lparams);
								}
							}
							if (el.isLocationImage()) {
								iv.setImageResource(R.drawable.location_placeholder);
							} else {
								iv.setImageResource(R.drawable.photo_placeholder);
							}
							// Location elements get a static map thumbnail URL built from the
							// coordinates, zoom 12 and the current image size.
							if (el.isLocationImage()) {
								// Get url from the messages
								String locationThumbnailUrl = "";
								try {
									// An encoding failure leaves the URL empty, so no thumbnail is
									// fetched.
									locationThumbnailUrl = AIMUtils
											.getGoogleMapsStaticMapsUrl(
													el.getLatitude(),
													el.getLongitude(),
													12,
													mImageHeight / 2,
													mImageWidth);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								// The coordinates ride on the view's tag for the off-the-record
								// tap handler below.
								LocationDataContainer imageDataContainer = new LocationDataContainer( el.getLatitude(),
								        el.getLongitude() );
								iv.setTag( imageDataContainer );
								// On the record the map is fetched and LocationThumbnailCallback
								// sets the tap action once it arrives; off the record no map is
								// fetched and the placeholder opens the location directly.
								if (chatBubble.isOffTheRecord() == false) {
									if (!StringUtil
											.isNullOrEmpty(locationThumbnailUrl)) {
										// Image scaling and retrieval is handled
										// via a callback.
										// When the image is retrieved it hooks
										// up the handler to view the image at
										// full size from within a mapping app.
										iv.setScaleType(ImageView.ScaleType.FIT_XY);
										LocationThumbnailCallback callback = new LocationThumbnailCallback(
												locationThumbnailUrl,
												el.getLatitude(),
												el.getLongitude(), iv,
												(Activity) mContext, this);
										ImageLoader.load(locationThumbnailUrl,
												callback);
									}
								}
								else { //set onClickListener that will display location 
									// Off the record the tap reads the coordinates from the tag,
									// not from the element.
									iv.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            Activity activity = (Activity) mContext;
                                            if (activity != null) {

                                                LocationDataContainer lc = ((LocationDataContainer) v
                                                        .getTag());

                                                double latitude = lc.mLatitude;
                                                double longitude = lc.mLongitude;

                                                // Builds a geo URI at zoom 16, e.g.
                                                // "geo:40.7,-74.0?z=16", for any installed map app.
                                                StringBuilder sb = new StringBuilder("geo:");
                                                sb.append(latitude);
                                                sb.append(",");
                                                sb.append(longitude);
                                                sb.append("?");
                                                sb.append("z=16");

                                                // Try to show the location
                                                // within an external app.
                                                try {
                                                    // Starting an activity with no handler throws, which
                                                    // leads to the fallback below.
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse(sb
                                                                    .toString()));
                                                    activity.startActivity(intent);

                                                }
                                                // If no location apps found,
                                                // load the static map url
                                                // and tell user no map app
                                                // is available.
                                                catch (Exception e) {
                                                    if (Globals.tracing())
                                                        Log.d("aim",
                                                                "LocationThumbnail - Viewing location failed");

                                                    // Fallback: a static map sized to the screen in
                                                    // dips, opened in a browser.
                                                    String locationInMap = "";
                                                    DisplayMetrics displaymetrics = new DisplayMetrics();
                                                    activity.getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
                                                    int deviceWidth = displaymetrics.widthPixels;
                                                    int deviceHeight = displaymetrics.heightPixels;
                                                    int deviceWidthInDips = AIMUtils.pixelsToDips( activity, deviceWidth );
                                                    int deviceHeightInDips = AIMUtils.pixelsToDips( activity, deviceHeight );
                                                    try {
                                                        locationInMap = AIMUtils.getGoogleMapsStaticMapsUrl(latitude,
                                                                longitude, 12,
                                                                deviceWidthInDips,
                                                                deviceHeightInDips);
                                                    } catch (UnsupportedEncodingException e1) {
                                                        e1.printStackTrace();
                                                    }

                                                    // The toast saying no map app is installed shows
                                                    // after the browser is launched; errors here are
                                                    // swallowed.
                                                    try { // Load the static
                                                          // maps url in the
                                                          // built-in browser.
                                                        if (!StringUtil
                                                                .isNullOrEmpty(locationInMap)) {
                                                            Intent intent = new Intent(
                                                                    Intent.ACTION_VIEW,
                                                                    Uri.parse(locationInMap));
                                                            activity.startActivity(intent);

                                                        }
                                                        Toast.makeText(
                                                                Globals.sContext,
                                                                Globals.sContext
                                                                        .getResources()
                                                                        .getString(
                                                                                R.string.no_native_map_installed),
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    } catch (Exception e2) {
                                                    }
                                                }
                                            }
                                        }
                                    });
								}
							} else if (el.isHostImage()) {
								// A resized URL is asked for first, falling back to the raw one;
								// finalUrl only decides whether the image is shown and is logged,
								// while Picasso loads the element's own URL.
								String finalUrl = AIMUtils.getBlogsmithFacesmithUrl(el.getImageUrlStr(),mImageWidth,mImageHeight);
								
								if(StringUtil.isNullOrEmpty(finalUrl)){
									finalUrl = el.getImageUrlStr();
								}
								
								if (!StringUtil.isNullOrEmpty(finalUrl)) {
								    final String videoUrl = el.getVideoUrl();
									// Videos tag the view with their link and the video type;
									// photos with the raw image URL and the remote type.
									if (!StringUtil.isNullOrEmpty(videoUrl)) {
									    iv.setTag(new ImageDataContainer( videoUrl,VIDEO_IMAGE_KEY_TYPE) );
									} else {
									    iv.setTag(new ImageDataContainer(  
									            el.getImageUrlStr(), REMOTE_IMAGE_KEY_TYPE ));
									}

									// Full width with adjusted bounds so the loaded image keeps
									// its aspect ratio.
									LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT,
											Gravity.CENTER);
									iv.setLayoutParams(lparams);

									iv.setScaleType(ImageView.ScaleType.FIT_XY);
									iv.setAdjustViewBounds(true);
									// Tapping a video opens its link with ACTION_VIEW; tapping a
									// photo opens the full-size viewer.
									iv.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (!StringUtil.isNullOrEmpty(videoUrl)) {
                                                try {
                                                    Intent i = new Intent(
                                                            Intent.ACTION_VIEW);
                                                    i.setData(Uri
                                                            .parse(videoUrl));
                                                    v.getContext().startActivity(i);
                                                } catch (Exception e1) {
                                                    if (Globals.tracing()) {
                                                        Log.d("aim",
                                                                "PhotoThumbnailCallback - viewing photo failed");
                                                    }
                                                }
                                            } else {
                                                singleImageThumbnailOnClickHelper(
                                                        v, mConversation);
                                            }

                                        }
                                    });
								       // Only on-record bubbles download the image.
								       if (chatBubble.isOffTheRecord() == false) {
										if (Globals.tracing())
											Log.d("aim", chatBubble.getTime()
													+ " finalUrl: " + finalUrl);

										// resize with a height of 0 lets Picasso keep the aspect
										// ratio at mImageWidth; placeholder and error drawables
										// cover loading and failure.
										Picasso.with(mContext)
												.load(el.getImageUrlStr())
												.placeholder(
														R.drawable.photo_placeholder)
												.error(R.drawable.photo_placeholder_error)
												.resize(mImageWidth, 0)
												.into(iv, new Callback() {

													@Override
													public void onSuccess() {
														if (Globals.tracing())
															Log.d("aim",
																	chatBubble
																			.getTime()
																			+ " Picasso#onSuccess()");
														// A redraw after loading lets the list re-measure
														// rows now that the image has its real height.
														cla.notifyDataSetChanged();

													}

													@Override
													public void onError() {
														Log.e("aim",
																chatBubble
																		.getTime()
																		+ " Picasso#onError()");
													}
												});
									} else {
										if (Globals.tracing())
											Log.i("aim", chatBubble.getTime()
													+ " OFF THE RECORD.");
										// Off the record the image is not loaded, and this
										// listener replaces the one above with one that reads the
										// target from the tag.
										iv.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												ImageDataContainer container = (ImageDataContainer) v
														.getTag();

												if (container.mImageType == VIDEO_IMAGE_KEY_TYPE) {
													final String url = container.mImageString;
													if (!StringUtil
															.isNullOrEmpty(url)) {
														try {
															Intent i = new Intent(
																	Intent.ACTION_VIEW);
															i.setData(Uri
																	.parse(url));
															v.getContext()
																	.startActivity(
																			i);
														} catch (Exception e) {
															if (Globals
																	.tracing()) {
																Log.d("aim",
																		"PhotoThumbnail - viewing photo failed");
															}
														}
													}
												} else {
													singleImageThumbnailOnClickHelper(
															v, mConversation);
												}

											}
										});
									}
									
								}
								
							} else {
								// Local photos are read from their stored URI string; an empty one
								// adds just the placeholder.
								String uri = el.getLocalImageUriStr();
								if (Globals.tracing())
									Log.i("aim",
											"getIMView() LOCAL IMAGE! " + uri);

								if (!StringUtil.isNullOrEmpty(uri)) {
									try {
										Uri imgUri = Uri.parse(uri);

										// Only on-record bubbles load the local image; off-record
										// ones keep the placeholder but can still be tapped.
										if (chatBubble.isOffTheRecord() == false) {

											Picasso.with(mContext)
													.load(imgUri)
													.placeholder(
															R.drawable.photo_placeholder)
													.error(R.drawable.photo_placeholder_error)
													.resize(mImageWidth, 0)
													.into(iv, new Callback() {

														@Override
														public void onSuccess() {
															if (Globals
																	.tracing())
																Log.d("aim",
																		"Picasso#onSuccess()");
														}

														@Override
														public void onError() {
															Log.w("aim",
																	"Picasso#onError() "
																			+ uri);

														}
													});
										}
										// The tag marks a local image so the viewer is told its
										// source.
										iv.setAdjustViewBounds(true);
										iv.setTag( new ImageDataContainer( imgUri.toString(), LOCAL_IMAGE_KEY )  );
										iv.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												singleImageThumbnailOnClickHelper(
														v, mConversation);

											}
										});
									} catch (Exception e) {
									}
								}
							}

							// The image view is added even when loading was skipped or failed, so
							// a placeholder keeps the spot.
							if (iv != null) {
								holder.mMessageContainer.addView(iv);
							}

						} else if (el.isVoiceNote()) {
							// Voice notes render as a play or stop pill holding the note's name.
							LinearLayout mVoiceNoteTextView = new LinearLayout(
									mContext);
							LinearLayout.LayoutParams lparamsVi = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER);

							// Margins depend on position: with 2 elements, element 0 gets 15 below
							// and element 1 gets 15 above.
							if (i + 1 < maxOffset)
								lparamsVi.setMargins(0, 0, 0, 15);// padding
							else if (i + 1 == maxOffset)
								lparamsVi.setMargins(0, 15, 0, 0);// padding

							mVoiceNoteTextView.setLayoutParams(lparamsVi);
							// The icon follows the element's playing flag, so a recycled row shows
							// the right state.
							if (el.isPlayingVoiceNote()) {
								mVoiceNoteTextView
										.setBackgroundResource(R.drawable.voice_note_stop);
							} else {
								mVoiceNoteTextView
										.setBackgroundResource(R.drawable.voice_note_play);
							}
							mVoiceNoteTextView.setTag(el);
							// Tap toggles playback; the element itself is the tag, so its flag and
							// URL are read at tap time.
							mVoiceNoteTextView.setOnClickListener( new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													View view = v;
													Session session = Globals.getSession();
													if (session != null) {
														// Playback needs a connection; offline a toast is
														// shown and nothing changes.
														if (!session.isConnected()) {
															Toast.makeText(
																	Globals.sContext,
																	Globals.sContext
																			.getResources()
																			.getString(
																					R.string.no_connectivity_toast),
																	Toast.LENGTH_SHORT).show();
														} else {
															ConversationManager convMgr = session
																	.getConversationManager();
															if (convMgr != null) {
																MessageElement el = (MessageElement) view
																		.getTag();

																if (el != null) {
																	// Starting play passes a callback that clears the
																	// flag when this note stops; the icon and flag
																	// change at once for feedback.
																	if (el.isPlayingVoiceNote() == false) {
																		convMgr.playVoiceNote(el.getVoiceNoteUrl(), 
																		        new VoiceNotePlayCallback( el.getVoiceNoteUrl(),
																				el, cla));
																											
																		view.setBackgroundResource(R.drawable.voice_note_stop);
																		el.setIsPlayingVoiceNote(true);
																	} else {
																		// false is passed on stop, unlike pause which passes
																		// true; the icon and flag are reset here directly.
																		convMgr.stopVoiceNote(false);
																		view.setBackgroundResource(R.drawable.voice_note_play);
																		el.setIsPlayingVoiceNote(false);
																	}
																}
															}
														}
													}
												}

											});
							// The name is white, on one line, ellipsized at the end and vertically
							// centred within the pill.
							TextView mVoiceNoteNameTextView = new TextView(
									mContext);
							mVoiceNoteNameTextView.setText(el
									.getVoiceNoteName());
							mVoiceNoteNameTextView
									.setTypeface(Globals.sRoboto_Regular);
							mVoiceNoteNameTextView.setSingleLine();
							mVoiceNoteNameTextView
									.setEllipsize(TextUtils.TruncateAt.END);
							mVoiceNoteNameTextView.setTextColor(Color.WHITE);

							LinearLayout.LayoutParams lparamsV = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT);
							mVoiceNoteNameTextView.setLayoutParams(lparamsV);
							mVoiceNoteNameTextView.setGravity(Gravity.CENTER_VERTICAL);
							mVoiceNoteTextView
									.addView(mVoiceNoteNameTextView);
							holder.mMessageContainer.addView(mVoiceNoteTextView);
						} else if (el.isText()) {
							if (Globals.tracing()) {
								Log.i("aim",
										"getIMView() TEXT msg: "
												+ el.getText());
							}
							// Text elements use EmojiTextView so emoji render at the size set
							// below.
							EmojiTextView tv = new EmojiTextView(mContext);

							tv.setTypeface(Globals.sAdelleSans_Light);
							tv.setTextColor( mContext.getResources().getColor(R.color.aim_light_black) );
							tv.setTextSize(	TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 20:14 );
							tv.setEmojiconSize(Globals.sUseLargerFont ? 80:60);
							// Trailing whitespace is trimmed so a message ending in newlines does
							// not pad the bubble.
							tv.setText(AIMUtils.trimTrailingWhitespace(el.getText()));
							
							// Runs after setText because it rewrites the text the view currently
							// holds.
							removeUnderlines(tv);
							tv.setLinkTextColor(mContext.getResources().getColor(R.color.link_color));

							// LinkMovementMethod makes the links clickable; it is set only when
							// missing.
							MovementMethod mm = tv.getMovementMethod();
							if ((mm == null || !(mm instanceof LinkMovementMethod))){								
								tv.setMovementMethod(LinkMovementMethod
														.getInstance());
							}

							// A small gap is added below text that is followed by another element.
							if (i + 1 < maxOffset)
								tv.setPadding(0, 0, 0, 5);
							holder.mMessageContainer.addView(tv);
						}
					}
				}

				if (iv != null) {
					iv.setPadding(0, 0, 0, 0); // remove the last image padding

				}
			} else if (src == 4) {
				// Separator rows show their text in the content colour at the preferred size.
				holder.mSeparatorTimeStamp.setText(chatBubble
						.getSeparatorText());
				holder.mSeparatorTimeStamp.setTextColor(MESSAGE_CONTENT_COLOR);
				holder.mSeparatorTimeStamp
						.setTextSize(
								TypedValue.COMPLEX_UNIT_SP,
								Globals.sUseLargerFont ? 20 : 14);
			}
			// hide empty text views in the message container
			int count = holder.mMessageContainer.getChildCount();
			// A text element that was only whitespace trims to "" and is hidden so it takes no
			// space.
			for (int i = 0; i < count; i++) {
				View view = holder.mMessageContainer.getChildAt(i);
				if (view instanceof TextView) {
					TextView textview = (TextView) view;
					if (StringUtil.isNullOrEmpty(textview.getText().toString())) {
						textview.setVisibility(View.GONE);
					}
				}
			}

			// manage resource based sender, bubble, and time ui
			byte source = chatBubble.getSource();
			// Source 1 is drawn as the user's own bubble, 2 as the buddy's, 4 as a separator, 6
			// and 7 as off-the-record markers, and any other value with the default layout.
			switch (source) {
			case 1: {
				holder.switchToUserConversationView(mContext, chatBubble);
			}
			break;

			case 2: {
				holder.switchToBuddyConversationView(mContext, chatBubble);
			}
			break;

			case 4: {
				holder.switchSeparatorConversationView(mContext, chatBubble);
			}
			break;

			case 6:
			case 7: {
				holder.switchOffTheRecordConversationView(mContext, chatBubble);
			}
			break;

			default: {
				holder.switchToDefaultView(mContext);
			}
			break;
			}

			// Checked in order, so a bubble reporting several states shows the first that matches;
			// anything else is treated as delivered.
			if (chatBubble.isMessageStopped()) {
				holder.showSendStopped();
			} else if (chatBubble.isMessageInProgress()) {
				holder.showSendInProgress();
			} else if (chatBubble.isMessageSucceeded()) {
				holder.showSendSucceeded();
			} else if (chatBubble.isMessageInQueue()) {
				holder.showSendInQueue();
			} else {
				// A received message on a reused row shows no send state either
				holder.showSendSucceeded();
			}

			// Bubble rows get the off-the-record or white background on each bind, clearing a
			// colour left by a recycled row; markers and separators keep theirs.
			if (chatBubble.getSource() != 6
					&& chatBubble.getSource() != 7
					&& chatBubble.getSource() != 4) {
				if (chatBubble.isOffTheRecord()) {
					convertView
							.setBackgroundColor(mContext
									.getResources()
									.getColor(
											R.color.off_the_record_background_color));
				} else {
					convertView.setBackgroundColor(mContext.getResources()
							.getColor(R.color.white));
				}
			}

			// Sender names appear only in group chats and not on the user's own bubbles.
			if (chatBubble != null
					&& chatBubble.getConversation().getBuddy() != null
					&& chatBubble.getConversation().getBuddy().isIMServ() == true
					&& chatBubble.getSource() != 1) {
				holder.mChatSender.setVisibility(View.VISIBLE);
			} else {
				holder.mChatSender.setVisibility(View.GONE);
			}

			return convertView;

		}

		/**
		 * Chooses the picnic or the IM row for the bubble at this position; a missing bubble
		 * returns null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationBubble b = (ConversationBubble) getItem(position);

			if (b == null) {
				return null;
			} else if (b.getSource() == 5) {
				if (Globals.tracing()) {
					Log.w("aim", "PLEASE TELL DANA that getPicnicNotificationView() is called");
				}
				// Source 5 bubbles use the picnic layout, matching getItemViewType's type 1.
				return getPicnicNotificationView(position, convertView, parent);
			} else {
				return getIMView(position, convertView, parent);
			}
		}

	}

	/**
	 * Coordinates stored as a view tag for location tap handlers.
	 */
	public static class LocationDataContainer {
		public LocationDataContainer(double latitude, double longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
		}

		double mLatitude;
		double mLongitude;
	}
	
	/**
	 * Image reference and its kind, stored as a view tag and read by tap handlers and
	 * singleImageThumbnailOnClickHelper.
	 */
	public static class ImageDataContainer {
        public ImageDataContainer(String str, int type) {
            mImageString = str;
            mImageType = type;
        }

        String mImageString;
        int mImageType;
    }

	/**
	 * Handler for when the user selects a photo to view in full-sized format
	 * 
	 * @param v
	 *            The view that the photo is attached to
	 * @param item
	 *            The converstation that the photo was launched from
	 */
	private static void singleImageThumbnailOnClickHelper(View v, Conversation item) {
		if (v != null && item != null) {
		    ImageDataContainer imageDataContainer = (ImageDataContainer) v.getTag();
			if (imageDataContainer != null) {
				if (!StringUtil.isNullOrEmpty(imageDataContainer.mImageString)) {
					// Types from 1 upwards open the viewer with the tagged string; PHOTO_SOURCE is
					// set for the local and remote types.
					if (imageDataContainer.mImageType >= LOCAL_IMAGE_KEY) {
						Context ctx = v.getContext();
						Intent intent = new Intent( ctx,
								ConversationSinglePhotoDisplayActivity.class);
						intent.putExtra( PHOTO_URLS_EXTRA_NAME, imageDataContainer.mImageString );
						if (imageDataContainer.mImageType == LOCAL_IMAGE_KEY) {
						    intent.putExtra(PHOTO_SOURCE, LOCAL_IMAGE_KEY);
						} else if (imageDataContainer.mImageType == REMOTE_IMAGE_KEY_TYPE) {
						    intent.putExtra(PHOTO_SOURCE, REMOTE_IMAGE_KEY_TYPE);
						}
						ctx.startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * Told when a voice note stops; notify says whether the list should redraw.
	 */
	public interface VoiceNotePlayListener {
		void onPlayStopped(String uri, boolean notify);
	}

	/**
	 * Outcome callbacks for a sent IM, each given the message id.
	 */
	public interface SendIMListener {
		void onSucceeded(String id);

		void onFailed(String id);

		void onCancelled(String id);
	}

	/**
	 * ImageLoader callback for a location thumbnail: applies the bitmap to the row's image view,
	 * adds a tap handler that opens the location in a map app, and redraws the list.
	 */
	private static class LocationThumbnailCallback implements
	ImageLoader.Listener {
		private String mLocationThumbnailUrl;
		private double mLatitude;
		private double mLongitude;

		private ImageView mLocationThumbnailView;
		private Activity mActivity;
		private ConversationListAdapter mAdapter;

		LocationThumbnailCallback(
				String imageUrl, 
				double latitude, 
				double longitude, 
				ImageView imageView,
				Activity activity, 
				ConversationListAdapter adapter) {
			mLocationThumbnailUrl = imageUrl;
			mLatitude = latitude;
			mLongitude = longitude;
			mLocationThumbnailView = imageView;
			mActivity = activity;
			mAdapter = adapter;
		}

		// Location Thumbnail
		@Override
		public void onResult(String requestUrl, Bitmap image)
		{
			// Only a bitmap for the URL this callback was built with is applied; a null bitmap
			// leaves the placeholder.
			if (mLocationThumbnailView != null && image != null	&& 
				StringUtil.equals(requestUrl,mLocationThumbnailUrl)) 	{

				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER);
				mLocationThumbnailView.setLayoutParams(lparams);
				mLocationThumbnailView.setImageBitmap(image);

				mLocationThumbnailView
						.setAdjustViewBounds(true);

				// The tap tries a geo URI at zoom 16, e.g. "geo:40.7,-74.0?z=16", and falls back
				// to a static map in a browser when no app handles it.
				mLocationThumbnailView
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								if (mActivity != null) {

									StringBuilder sb = new StringBuilder("geo:");
									sb.append(mLatitude);
									sb.append(",");
									sb.append(mLongitude);
									sb.append("?");
									sb.append("z=16");


									try {
										Intent intent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(sb.toString()));
										mActivity.startActivity(intent);

									}
									// If no location apps found, load the
									// static map url and tell user no map
									// app is available.
									catch (Exception e) {
										if (Globals.tracing())
											Log.d("aim",
													"LocationThumbnailCallback - Viewing location failed");

										// Fallback map is sized to the screen in dips at zoom 12;
										// an encoding failure leaves the URL empty and skips the
										// browser.
										String locationInMap = "";
										DisplayMetrics displaymetrics = new DisplayMetrics();
										mActivity
												.getWindowManager()
												.getDefaultDisplay()
												.getMetrics(displaymetrics);

										int deviceWidth = displaymetrics.widthPixels;
										int deviceHeight = displaymetrics.heightPixels;


										int deviceWidthInDips = AIMUtils
										        .pixelsToDips(mActivity,
												deviceWidth);
										int deviceHeightInDips = AIMUtils
										        .pixelsToDips(mActivity,
												deviceHeight);
										try {
											locationInMap = AIMUtils
													.getGoogleMapsStaticMapsUrl(
													        mLatitude,
													                mLongitude,
															12, // zoom level
															deviceWidthInDips,
															deviceHeightInDips);
										} catch (UnsupportedEncodingException ee) {
											ee.printStackTrace();
										}

										try { // Load the static maps url in
											// the
											// built-in browser.
											if (!StringUtil
													.isNullOrEmpty(locationInMap)) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(locationInMap));
												mActivity
														.startActivity(intent);

											}
											// The no-map-app toast shows after the browser launch
											// attempt; failures here are swallowed.
											Toast.makeText(
													Globals.sContext,
													Globals.sContext
															.getResources()
															.getString(
																	R.string.no_native_map_installed),
													Toast.LENGTH_SHORT).show();
										} catch (Exception ex) {
										}
									}
								}
							}
						});

				// A redraw lets the list re-measure the row now that the map has its real height.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
