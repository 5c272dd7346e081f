/*
 * Keeps the app's in-memory list of open chat conversations in step with incoming, sent and
 * server-listed messages, and mirrors those messages into a content provider. The constructor
 * registers four event listeners. A "buddylistDataReady" event first applies the queued
 * ConversationEvents (updateContinuousConversations) and then starts the one-shot restore from
 * storage (restoreSavedConversations). Restores run as async queries whose results come back
 * through onQueryComplete, routed by the four token constants. Each sent message becomes an unsent
 * row and an outgoing bubble first; SendIMListener turns it into a sent row when the SendIM
 * transaction succeeds. Observers and ConversationActivity instances are told about changes, and
 * cleanup() unregisters the listeners and releases the voice-note player.
 */
package com.garrobex.mobile.aim.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.IM;
import com.garrobex.mobile.aim.data.IMServIM;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.ConversationEvent;
import com.garrobex.mobile.aim.events.ConversationsLoadedEvent;
import com.garrobex.mobile.aim.events.IMEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.provider.ConversationContract;
import com.garrobex.mobile.aim.transactions.CloseConversation;
import com.garrobex.mobile.aim.transactions.CreateIMServ;
import com.garrobex.mobile.aim.transactions.DeleteIMServ;
import com.garrobex.mobile.aim.transactions.FetchStoredIMs;
import com.garrobex.mobile.aim.transactions.GetIMServMembers;
import com.garrobex.mobile.aim.transactions.GetIMServSettings;
import com.garrobex.mobile.aim.transactions.GetMyIMServs;
import com.garrobex.mobile.aim.transactions.GetOffTheRecord;
import com.garrobex.mobile.aim.transactions.IMServInvite;
import com.garrobex.mobile.aim.transactions.InviteIMServ;
import com.garrobex.mobile.aim.transactions.MarkRead;
import com.garrobex.mobile.aim.transactions.RemoveIMServMember;
import com.garrobex.mobile.aim.transactions.SendIM;
import com.garrobex.mobile.aim.transactions.SetOffTheRecord;
import com.garrobex.mobile.aim.transactions.UpdateConversation;
import com.garrobex.mobile.aim.transactions.UploadPhotosToFSS;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.ConversationView;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.ConversationBubble;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.ui.events.UnreadEvent;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

/**
 * Central model for conversations: an Observable whose observers are told through
 * updateObservers(), an AsyncQueryListener for the provider queries it starts, and the
 * SendIMListener that ConversationView reports send outcomes to. mConversations is a Vector;
 * several mutations also synchronize on it so that they do not interleave with the lookup loop in
 * getConversation.
 */
public class ConversationManager extends Observable implements NotifyingAsyncQueryHandler.AsyncQueryListener, ConversationView.SendIMListener {
	/**
	 * Unused within this class; sounds are looked up by resource id in mSoundPoolMap instead.
	 */
	public static final int SOUND_IM = 0;
	private SoundPool mSoundPool;
	/**
	 * Maps a sound resource id to the sample id SoundPool.load returned for it; filled by
	 * loadSounds and read by testSound.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;

	/**
	 * Every conversation currently open in memory, matched to a buddy by case-insensitive unique
	 * id through getConversation.
	 */
	private Vector<Conversation> mConversations = new Vector<Conversation>();
	/**
	 * Activities registered through registerSendIMListener; each gets updateConversationView(id)
	 * whenever a conversation's bubbles or send state change.
	 */
	private ArrayList<ConversationActivity> mConversationActivityList = new ArrayList<ConversationActivity>();
	/**
	 * Set only by restoreConversation(conversation, cv) and cleared once its finishFetchStoreIMs
	 * has been called, so each view is notified for one finished restore.
	 */
	private ConversationView mConversationView;
	private ConversationActivity mConversationActivity;
	/**
	 * The final conversation queued in onRestoreConversationsQueryComplete; when its messages
	 * query completes, observers are updated once for the whole batch.
	 */
	private Conversation mLastConversation;

	/**
	 * Static count of message-restore queries still outstanding. restoreConversation increments
	 * it, and onRestoreConversationMessagesQueryComplete decrements it, dispatching
	 * ConversationsLoadedEvent once it reaches zero or below.
	 */
	private static int mQueuedConversations = 0;
	/**
	 * Conversations named by the most recent server "list" operation; stays null until one
	 * arrives, and onRestoreConversationsQueryComplete uses it to drop stored conversations the
	 * server no longer lists.
	 */
	private Vector<Conversation> mContinuousClientList;
	/**
	 * Queue of ConversationEvents not yet applied; updateContinuousConversations processes them in
	 * arrival order and then clears it.
	 */
	public ArrayList<ConversationEvent> mContinuousClientEvents = new ArrayList<ConversationEvent>();
	private static String TAG = "ConversationManager";
	public static final int VIB_DURATION = 250;

	/**
	 * Routes IM events: received and "imserv" IMs go to the incoming paths unless canDiscard() is
	 * set, and "imSent" echoes are merged as outgoing bubbles.
	 */
	private EventListener<IMEvent> mImEventListener = new EventListener<IMEvent>() {
		public boolean onEvent(IMEvent event) {
			String eventType = event.getType();
			if (eventType.equals("imReceived")) {
				if (event.getIM() != null && !event.getIM().canDiscard())
					onIncomingIM(event.getIM());
			} else if (eventType.equals("imserv")) {
				IM im = event.getIM();
				if (im != null && !im.canDiscard())
					onPicnicNotification(event.getIM());
			} else if (eventType.equals("imSendResult")) {
				// send results are not handled here
			} else if (eventType.equals("imSent")) {
				// Unlike the other branches, the IM may be null here; addSentImToConversation
				// checks for that itself.
				addSentImToConversation(event.getIM());
			}
			return false;
		}
	};
	
	/**
	 * Once the buddy list is ready, queued conversation events are applied before the stored
	 * conversations are restored, so the restore can see mContinuousClientList.
	 */
	private EventListener<BuddyListEvent> mBuddyListEventListener = new EventListener<BuddyListEvent>() {
		public boolean onEvent(BuddyListEvent event) {
			String type = null;
			if(event != null) type = event.getType();
			if (type != null && type.equalsIgnoreCase("buddylistDataReady")) {
				if(Globals.tracing()) Log.i("aim", "ConversationManager#mBuddyListEventListener() calling updateContinuousConversations()");
				updateContinuousConversations();
				if(Globals.tracing()) Log.i("aim", "ConversationManager#mBuddyListEventListener() calling restoreSavedConversations()");
				restoreSavedConversations();
			}
			return false;
		}
	};
	
	/**
	 * Presence results refresh the User held by an open conversation's proxy; users without an
	 * open conversation are ignored.
	 */
	private EventListener<UserEvent> mUserEventListener = new EventListener<UserEvent>() {
		public boolean onEvent(UserEvent event) {
			String eventType = event.getType();
			if (eventType != null && eventType.equalsIgnoreCase("buddyPresenceResult")) {
				updateConversationList(event.getUser());
			}
			return false;
		}
	};
	
	/**
	 * Conversation events are always queued, but applied right away only when there is no buddy
	 * list manager or it is ready; otherwise they wait for the "buddylistDataReady" event above.
	 */
	private EventListener<ConversationEvent> mConversationEventListener = new EventListener<ConversationEvent>() {
		public boolean onEvent(ConversationEvent event) {
			if (event != null) {
				mContinuousClientEvents.add(event);

				if (mBuddyListManager == null || mBuddyListManager.isReadyToShowBuddyList()) {
					if(Globals.tracing()) Log.i("aim", "ConversationManager#mConversationEventListener() calling updateContinuousConversations()");
					updateContinuousConversations();
				}
			}
			return false;
		}
	};

	/**
	 * Callback for mergeOldConversationBubbles, invoked after the older bubbles have been merged,
	 * or immediately when storage had none.
	 */
	public static interface ConversationBubblesListener {
		public void onComplete();
	}

	/**
	 * Plays one voice note at a time on a single MediaPlayer. mIsInitialized means a source was
	 * set and prepareAsync issued; mIsPrepared means onPrepared has arrived. Between the two the
	 * player is preparing, so play and stop requests are recorded in mPendingAction and carried
	 * out in onPrepared. Listeners are told through onPlayStopped when a note ends, is replaced or
	 * fails.
	 */
	private class VoiceNotePlayer {
		private static final int PENDING_NONE = 0;
		private static final int PENDING_PLAY = 1;
		private static final int PENDING_STOP = 2;

		private String mCurrentPath;
		private String mPendingPath;
		
		private boolean mIsInitialized = false;
		private boolean mIsPrepared = false;

		private ConversationView.VoiceNotePlayListener mListener = null;
		private ConversationView.VoiceNotePlayListener mPendingListener = null;
		/**
		 * One of PENDING_NONE, PENDING_PLAY or PENDING_STOP; a later request overwrites an earlier
		 * one, so only the newest pending action survives.
		 */
		private int mPendingAction = PENDING_NONE;
		private MediaPlayer mMediaPlayer = new MediaPlayer();

		public VoiceNotePlayer() {
			mMediaPlayer.setOnCompletionListener(listener);
			mMediaPlayer.setOnErrorListener(errorListener);
			mMediaPlayer.setOnPreparedListener(preparedlistener);
		}

		/**
		 * Starts preparing path for playback, or queues it if a previous note is still preparing.
		 * Example: play A, then play B before A is prepared: B becomes pending; when A's
		 * onPrepared fires it calls back here with B, the else branch stops A (telling A's
		 * listener), sets B as the source and prepares it. Null or empty paths are ignored. Any
		 * exception clears both flags so the next call starts fresh.
		 */
		public void setDataSourceAsync(String path, ConversationView.VoiceNotePlayListener listener) {
			try {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer.setDataSourceAsync()");
				if (!StringUtil.isNullOrEmpty(path)) {
					// A preparing player cannot safely be reset, so the request is parked; a
					// pending play it replaces has its listener told that playback stopped.
					if (mIsInitialized && !mIsPrepared) {
						if (mPendingAction == PENDING_PLAY) {
							onPlayStopped(mPendingListener, mPendingPath, true);
						}
						mPendingListener = listener;
						mPendingPath = path;
						mPendingAction = PENDING_PLAY;
					} else {
						// Not preparing: the player is reset by stop() before the new source is
						// set, because MediaPlayer accepts setDataSource only in its idle state.
						mPendingAction = PENDING_NONE;

						// The old note's listener is asked to update its UI only when a different
						// path takes over; replaying the same path stops it without a UI update.
						if (!StringUtil.isNullOrEmpty(mCurrentPath) && !mCurrentPath.equalsIgnoreCase(path)) {
							stop(true);
						} else {
							stop(false);
						}

						mListener = listener;
						mCurrentPath = path;

						mPendingListener = null;
						mPendingPath = null;
						
						mMediaPlayer.setDataSource(path);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.prepareAsync();
					}
				}
			} catch (IOException e) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer.setDataSourceAsync() caught IOException");
				mIsInitialized = false;
				mIsPrepared = false;
				return;
			} catch (IllegalArgumentException e) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer.setDataSourceAsync() caught IllegalArgumentException");
				mIsInitialized = false;
				mIsPrepared = false;
				return;
			} catch (IllegalStateException e) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer.setDataSourceAsync() caught IllegalStateException");
				mIsInitialized = false;
				mIsPrepared = false;
				return;
			} catch (Exception e) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer.setDataSourceAsync() caught Exception");
				mIsInitialized = false;
				mIsPrepared = false;
				return;
			}

			// Reached only when no exception was thrown; mIsPrepared stays false (stop() cleared
			// it) until onPrepared fires.
			mIsInitialized = true;
		}

		/**
		 * While preparing, the stop is deferred to onPrepared and any pending play is cancelled
		 * with a listener callback. Otherwise the player is reset, both flags cleared and the
		 * current listener told, with updateUI passed through.
		 */
		public void stop(boolean updateUI) {
			if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer.stop()");
			if (mIsInitialized && !mIsPrepared) {
				if (mPendingAction == PENDING_PLAY) {
					onPlayStopped(mPendingListener, mPendingPath, true);
					mPendingListener = null;
					mPendingPath = null;
				}
				
				mPendingAction = PENDING_STOP;
			} else {
				mPendingAction = PENDING_NONE;
				
				mMediaPlayer.reset();
				mIsInitialized = false;
				mIsPrepared = false;

				onPlayStopped(mListener, mCurrentPath, updateUI);
				mCurrentPath = null;
				mListener = null;
			}
		}
		
		/**
		 * Stops first so that listeners hear about the stop, then frees the MediaPlayer; the
		 * player must not be used afterwards, which is why the outer class nulls its reference.
		 */
		public void release() {
			if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer.release()");
			stop(false);
			mMediaPlayer.release();
		}

		/**
		 * Callbacks are skipped when there is no listener or no path, which happens when nothing
		 * is playing.
		 */
		private void onPlayStopped(ConversationView.VoiceNotePlayListener listener, String path, boolean updateUI) {
			if (listener != null) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer:onPlayStopped()");
				if (listener != null && !StringUtil.isNullOrEmpty(path)) {
					listener.onPlayStopped(path, updateUI);
				}
			}
		}

		/**
		 * On natural completion the listener is notified and forgotten, but both flags stay true,
		 * so the next setDataSourceAsync takes the reset path.
		 */
		protected MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer:MediaPlayer.OnCompletionListener - completed playing voice note");
				onPlayStopped(mListener, mCurrentPath, true);
				mCurrentPath = null;
				mListener = null;
			}
		};

		/**
		 * Marks the player prepared and then carries out whatever was requested while preparing: a
		 * pending play restarts through setDataSourceAsync, a pending stop resets the player, and
		 * with nothing pending playback starts.
		 */
		protected MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer: onPrepared()");
				mIsPrepared = true;

				if (mPendingAction == PENDING_PLAY) {
					if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer: onPrepared() - processing pending play operation");
					setDataSourceAsync(mPendingPath, mPendingListener);
				} else if (mPendingAction == PENDING_STOP) {
					if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer: onPrepared() - processing pending stop operation");
					stop(true);
				} else {
					mMediaPlayer.start();
				}
			}
		};

		/**
		 * Capture Error for MediaPlayer and display an Error Toast
		 */
		protected MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
			// Clears pending and current state, notifying both listeners where present, resets the
			// player and shows a toast. Returning true marks the error handled, so MediaPlayer
			// does not go on to call the completion listener.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if(Globals.tracing()) Log.d("aim", "VoiceNotePlayer Error: " + what + "," + extra);

				if (mPendingAction == PENDING_PLAY) {
					onPlayStopped(mPendingListener, mPendingPath, true);
				}
				mPendingListener = null;
				mPendingPath = null;
				mPendingAction = PENDING_NONE;
	
				if (mIsInitialized) {
					onPlayStopped(mListener, mCurrentPath, true);
				}
				mListener = null;
				mCurrentPath = null;
				mIsInitialized = false;
				mIsPrepared = false;
				mMediaPlayer.reset();

				Toast.makeText(Globals.sContext, Globals.sContext.getResources().getString(R.string.voice_note_player_error), Toast.LENGTH_SHORT).show();
				return true;
			}
		};
	}

	/**
	 * Collaborators are taken from the global session once in the constructor.
	 */
	private Session mSession;
	private EventManager mEventManager;
	private BuddyListManager mBuddyListManager;
	private AimNotificationManager mAimNotificationManager;
	private AIMPreferenceManager mAIMPrefrenceManager;
	private NotifyingAsyncQueryHandler mNotifyingAsyncQueryHandler;

	/**
	 * Makes restoreSavedConversations run only once per session; cleanup() clears it again.
	 */
	private boolean mSavedConversationsRestored = false;
	/**
	 * Orders conversations newest last message first, used by sortConversations.
	 */
	private ConversationComparable mConversationComparable = new ConversationComparable();
	private VoiceNotePlayer mVoiceNotePlayer;

	/**
	 * Static, so the loading state is shared with any other instance; set true when a restore
	 * starts and false once loading is known to be finished.
	 */
	static boolean mShowLoadingSpinner = true;

	/**
	 * Needs Globals.getSession() to be set up already. The listeners are registered here and
	 * removed in cleanup(), so an instance that is dropped without cleanup() keeps receiving
	 * events.
	 */
	public ConversationManager() {
		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mBuddyListManager = mSession.getBuddyListManager();
		mAimNotificationManager = mSession.getNotificationManager();
		mAIMPrefrenceManager = mSession.getPreferenceManager();

		mEventManager.addEventListener(mImEventListener);
		mEventManager.addEventListener(mBuddyListEventListener);
		mEventManager.addEventListener(mUserEventListener);
		mEventManager.addEventListener(mConversationEventListener);
		loadSounds();
		
		// Query results come back to this object's onQueryComplete.
		mNotifyingAsyncQueryHandler = new NotifyingAsyncQueryHandler(Globals.sContext.getContentResolver(), this);
		
		mVoiceNotePlayer = new VoiceNotePlayer();
	}
	
	/**
	 * Used by addToConversation to decide whether an incoming IM is already being viewed and can
	 * be marked read.
	 */
	public void setConversationActivityContext(ConversationActivity context) {
		mConversationActivity = context;
	}

	/**
	 * Ignored once cleanup() has released the player or when the path is empty.
	 */
	public void playVoiceNote(String path, ConversationView.VoiceNotePlayListener listener) {
		if (mVoiceNotePlayer != null && !StringUtil.isNullOrEmpty(path)) {
			mVoiceNotePlayer.setDataSourceAsync(path, listener);
		}
	}

	public void stopVoiceNote(boolean updateUI) {
		if (mVoiceNotePlayer != null) {
			mVoiceNotePlayer.stop(updateUI);
		}
	}
	
	/**
	 * Dispatches async query results by token; unknown tokens only close the cursor. Each handler
	 * is responsible for closing the cursor it is given.
	 */
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		Log.d("aim", "ConversationManager#onQueryComplete() called with token: " + token);
		switch (token) {
			case RestoreConversationsQuery._TOKEN:
				onRestoreConversationsQueryComplete(cursor);
				break;
			case RestoreConversationBubblesQuery._TOKEN:
				onRestoreConversationBubblesQueryComplete(cursor, cookie);
				break;
			case RestoreConversationMessagesQuery._TOKEN:
				onRestoreConversationMessagesQueryComplete(cursor, cookie);
				break;
			case RestoreConversationUnsendMessagesQuery._TOKEN:
				onRestoreConversationUnsendMessagesQueryComplete(cursor, cookie);
				break;
			default:
				if (cursor != null)
					cursor.close();
		}
	}
	
	/**
	 * Case-insensitive scan by buddy unique id; skips null conversations, which the server "list"
	 * handling can add to mContinuousClientList, and returns false for a null or empty id.
	 */
	boolean conversationExists(Vector<Conversation> conversations, String uniqueId) {
		if (!StringUtil.isNullOrEmpty(uniqueId)) {
			for (Conversation conv : conversations) {
				UserProxy buddy = conv != null ? conv.getBuddy() : null;
				String buddyUniqueId = buddy != null ? buddy.getUniqueId() : null;
				if (!StringUtil.isNullOrEmpty(buddyUniqueId) && StringUtil.equalsIgnoreCase(uniqueId, buddyUniqueId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles the stored-conversations query (token 1). An empty result ends loading at once.
	 * Otherwise each stored to_unique_id is either checked against the server list, closing local
	 * conversations the server no longer has, or, without a server list, turned into a
	 * Conversation if one is not open yet. Every open conversation then has its messages restored,
	 * and the last one is remembered so observers are updated once.
	 */
	private void onRestoreConversationsQueryComplete(Cursor cursor) {
		// Conversations restored from phone storage into the in-memory list
		if (cursor != null) {
			// No stored conversations: nothing will decrement mQueuedConversations, so the loaded
			// event and observer update have to be sent here.
			if (!cursor.moveToFirst()) {
				cursor.close();
				if(Globals.tracing()) Log.w("aim", "ConversationManager.updateObservers(!cursor.moveToFirst()):onRestoreConversationsQueryComplete cursor.close()");
				mShowLoadingSpinner = false;
				mEventManager.dispatchEventOnUiThread(new ConversationsLoadedEvent());
				updateObservers();
			} else if (mBuddyListManager != null) {
				int index;

				index = cursor.getColumnIndex("to_unique_id");
				if(mConversations != null && mNotifyingAsyncQueryHandler != null) {					
					boolean isContinuousConversations = mContinuousClientList != null;
					do {
						String toUniqueId = cursor.getString(index);
						if (!StringUtil.isNullOrEmpty(toUniqueId)) {
							// --- check to see if the conversation exists within the list ---
							if(isContinuousConversations) {
								if (!conversationExists(mContinuousClientList, toUniqueId)) {
									closeConversation(toUniqueId, false);
								}
							} else {
								Conversation conversation = getConversation(toUniqueId);
								if (conversation == null) {
									// Stored ids that are not on the buddy list still get a proxy
									// built from the id alone.
									UserProxy buddy = mBuddyListManager.getUser(toUniqueId);
									if (buddy == null) {
										buddy = new UserProxy(toUniqueId);
									}
									conversation = new Conversation(buddy);
									synchronized (mConversations) {
										mConversations.add(conversation);
									}
								}
							}
						}
					} while (cursor.moveToNext());
					
					cursor.close();
					
					TabHostActivity tabHostActivity = TabHostActivity.get();
					if (tabHostActivity != null) {
						tabHostActivity.notifyChatTabDataSetChanged();
					}
					
					getLoginAimIdHelper();
					// Reset before the loop so that only the final conversation of this batch
					// triggers updateObservers in the messages handler.
					mLastConversation = null;
					int size = mConversations.size();
					// Nothing to restore, so the loaded state is signalled here as no messages
					// query will complete.
					if(size == 0) {
						if(Globals.tracing()) Log.w("aim", "ConversationManager.onRestoreConversationsQueryComplete(): No conversations so calling updateObservers()");
						mShowLoadingSpinner = false;
						mEventManager.dispatchEventOnUiThread(new ConversationsLoadedEvent());
						updateObservers();
					}
					for (int i = 0; i < size; i++) {
						Conversation conv = mConversations.get(i);
						if(i + 1 == size) mLastConversation = conv;
						restoreConversation(conv);
					}
				}
			}
		}
	}

	/**
	 * The view is remembered so that finishFetchStoreIMs can be called on it when this restore's
	 * messages query completes.
	 */
	public void restoreConversation(Conversation conversation, ConversationView cv) {
		mConversationView = cv;
		restoreConversation(conversation);
	}
	
	/**
	 * Newest stored messages come first.
	 */
	public void restoreConversation(Conversation conversation) {
		String sortOrder = "date DESC";
		if(Globals.tracing()) Log.d("aim", "ConversationManager#restoreConversation() calling restoreConversation(conversation,orderBy)");
		restoreConversation(conversation, sortOrder);
	}

	/**
	 * Queues a query for the conversation's sent messages (is_sent!=0, so unsent rows are left
	 * out) for the logged-in id and the lower-cased buddy id. The conversation object is the query
	 * cookie and the shared counter is raised, both consumed in
	 * onRestoreConversationMessagesQueryComplete. Buddies with no unique id are skipped without
	 * touching the counter.
	 */
	private void restoreConversation(Conversation conversation, String orderBy) {
		String id = null;
		if(conversation.getBuddy() != null) id = conversation.getBuddy().getUniqueId();
		if (!StringUtil.isNullOrEmpty(id)) {
			String toUniqueId = id.trim().toLowerCase();
			if(Globals.tracing()) Log.d("aim", "ConversationManager#restoreConversation() id=" + toUniqueId);
			String loginAimId = getLoginAimIdHelper();
			String selection = "login_aim_id=? AND to_unique_id=? AND is_sent!=0";

			String[] selectionArgs = {loginAimId, toUniqueId};
			mQueuedConversations++;
			mNotifyingAsyncQueryHandler.startQuery(RestoreConversationMessagesQuery._TOKEN, conversation, ConversationContract.ConversationMessages.CONTENT_URI, null, selection, selectionArgs, orderBy);
		}
	}

	/**
	 * Handles older-history pages asked for by mergeOldConversationBubbles (token 2). The cookie
	 * must be a three-element array of Conversation, Integer page size and listener, otherwise the
	 * result is dropped. Rows whose source is 1 (sent by the logged-in id) or 2 (sent by the
	 * buddy) become IMServIM history entries; the old-bubble index is then advanced by the page
	 * size, the bubbles rebuilt and activities refreshed.
	 */
	private void onRestoreConversationBubblesQueryComplete(Cursor cursor, Object cookie) {
		if (cursor != null && cookie != null && cookie instanceof Object[]) {
			Object[] objs = (Object[]) cookie;

			// --- lets double check for integrity of passed variables ---
			if (objs.length == 3) {
				Object arg1 = objs[0];
				Object arg2 = objs[1];
				Object arg3 = objs[2];
				if (arg1 instanceof Conversation && arg2 instanceof Integer && arg3 instanceof ConversationBubblesListener) {
					ConversationBubblesListener listener = (ConversationBubblesListener) arg3;
					Conversation conversation = (Conversation) arg1;
					int numToFetch = ((Integer) arg2).intValue();
					// An empty page means storage holds no older bubbles; the listener is still
					// called so the UI can stop waiting.
					if (!cursor.moveToFirst()) {
						conversation.setMoreLocalStoredHistoryBubbles(false);
						if (listener != null) {
							listener.onComplete();
						}
						cursor.close();
						return;
					}

					// A short page is the last one. Example: asked for 20 and got 12, so no more
					// is marked, but the 12 rows are still merged.
					if (cursor.getCount() < numToFetch) {
						conversation.setMoreLocalStoredHistoryBubbles(false);
					}

					int loginAimIdIndex = cursor.getColumnIndex("login_aim_id");
					int toUniqueIdIndex = cursor.getColumnIndex("to_unique_id");
					int messageIndex = cursor.getColumnIndex("message");
					int timestampIndex = cursor.getColumnIndex("timestamp");
					int sourceIndex = cursor.getColumnIndex("source");

					// --- add every stored outgoing (1) or incoming (2) message to the conversation history ---
					do {
						Byte source = sourceIndex != -1 ? Byte.parseByte(cursor.getString(sourceIndex)) : 0;
						if (source == 2 || source == 1) {
							String loginAimId = loginAimIdIndex != -1 ? cursor.getString(loginAimIdIndex) : null;
							String toUniqueId = cursor.getString(toUniqueIdIndex);
							if (!StringUtil.isNullOrEmpty(loginAimId) && !StringUtil.isNullOrEmpty(toUniqueId)) {
								// Source 1 rows were sent by the logged-in user, so they are
								// attributed to the login id; source 2 rows to the buddy.
								String from = source == 1 ? loginAimId : toUniqueId;
								String text = messageIndex != -1 ? cursor.getString(messageIndex) : null;
								// Stored timestamps are milliseconds while IMServIM dates are
								// seconds, e.g. 5,000 becomes 5.
								int date = timestampIndex != -1 ? (int) (cursor.getLong(timestampIndex) / 1000L) : 0;
								IMServIM im = new IMServIM(from, text, null, date, source, null, null, null, null);
								conversation.addIMServIM(im);
							}
						}
					} while (cursor.moveToNext());

					cursor.close();

					// --- now lets tell the Conversation that it has history to re-traverse ---
					conversation.incrementOldBubbleIndex(numToFetch);
					if(Globals.tracing()) Log.i("aim", "ConversationManager#onRestoreConversationBubblesQueryComplete() calling updateConversationBubbles()");
					conversation.updateConversationBubbles();
					updateConversationActivity(conversation.getBuddy().getUniqueId());
					if (listener != null) {
						listener.onComplete();
					}
				}
			}
		}
		
	}

	/**
	 * Handles a conversation's stored sent messages (token 3), the cookie being the Conversation
	 * from restoreConversation. Rows are turned into history by a RestoreConversationMessages task
	 * whose callback refreshes activities and any waiting view. Whatever the result, this is the
	 * step that updates observers for the last conversation and lowers the outstanding-query
	 * counter.
	 */
	private void onRestoreConversationMessagesQueryComplete(Cursor cursor, Object cookie) {
		Conversation conversation = null;
		if (cookie != null && cookie instanceof Conversation) {
			conversation = (Conversation) cookie;
		}
		if (cursor != null && conversation != null) {
			// No stored messages: history is marked exhausted and a waiting view is released
			// straight away.
			if (!cursor.moveToFirst()) {
				cursor.close();
				conversation.setMoreLocalStoredHistoryMessages(false);
				if (mConversationView != null) {
					mConversationView.finishFetchStoreIMs(conversation);
					mConversationView = null;
				}
			} else {
				if(Globals.tracing()) {
					int senderName = cursor.getColumnIndex("sender_aim_id");
					Log.d("aim", "ConversationManager#onRestoreConversationMessagesQueryComplete() calling RestoreConversationMessages.execute() for: " + cursor.getString(senderName));
				}
				// The cursor is handed to the task and not closed here.
				RestoreConversationMessages restoreMessages = new RestoreConversationMessages(cursor, cookie, new RestoreConversationMessages.Listener() {
					public void onCompleted(Conversation conversation) {
						if (conversation.getBuddy() != null) {
							updateConversationActivity(conversation.getBuddy().getUniqueId());
						}
						if (mConversationView != null) {
							mConversationView.finishFetchStoreIMs(conversation);
							mConversationView = null;
						}
					}
				});
				restoreMessages.execute();
			}
			
			if(mLastConversation == conversation) {
				if(Globals.tracing()) Log.d("aim", "ConversationManager.updateObservers():onRestoreConversationMessagesQueryComplete last conversation");
				updateObservers();
			}

			// When the last outstanding restore finishes, the loading spinner is turned off and
			// ConversationsLoadedEvent goes out on the UI thread.
			if(--mQueuedConversations <= 0) {
				if(Globals.tracing()) Log.i("aim", "ConversationManager#updateContinuousConversations() dispatching ConversationsLoadedEvent()");
				mShowLoadingSpinner = false;
				mEventManager.dispatchEventOnUiThread(new ConversationsLoadedEvent());
			}
		}
	}

	/**
	 * Handles unsent messages (token 4), with the Conversation as cookie: each row becomes an
	 * outgoing bubble from the logged-in user in the failed state (4), so it is shown as not sent.
	 * The chat tab is refreshed whatever the result.
	 */
	private void onRestoreConversationUnsendMessagesQueryComplete(Cursor cursor, Object cookie) {
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			} else if (cookie != null && cookie instanceof Conversation) {
				Conversation conversation = (Conversation) cookie;
				int loginAimIdIndex = cursor.getColumnIndex("login_aim_id");
				int messageIndex = cursor.getColumnIndex("message");
				int dateIndex = cursor.getColumnIndex("date");
				int metaDataTypeIndex = cursor.getColumnIndex("meta_data_type");
				int metaDataIndex = cursor.getColumnIndex("meta_data");

				do {
					String loginAimId = loginAimIdIndex != -1 ? cursor.getString(loginAimIdIndex) : null;
					String text = messageIndex != -1 ? cursor.getString(messageIndex) : null;
					int date = dateIndex != -1 ? cursor.getInt(dateIndex) : 0;
					final String metaData = metaDataIndex != -1 ? cursor.getString(metaDataIndex) : null;
					final String metaDataType = metaDataTypeIndex != -1 ? cursor.getString(metaDataTypeIndex) : null;

					// Source 1 marks an outgoing bubble; the label is the buddy-list name for the
					// login id when one exists.
					ConversationBubble conversationBubble = new ConversationBubble(conversation, text, getUserLabel(loginAimId), (byte) 1, loginAimId, date, null, metaData, metaDataType, false);

					conversationBubble.setSendStatus(4);
					conversation.addOutgoingBubble(conversationBubble);					
				} while (cursor.moveToNext());

				cursor.close();
				updateConversationActivity(conversation.getBuddy().getUniqueId());
			}
		}
		
		TabHostActivity tabHostActivity = TabHostActivity.get();
		if (tabHostActivity != null) {
			tabHostActivity.notifyChatTabDataSetChanged();
		}
	}
	
	/**
	 * Swaps the fresher User object into the proxy of the matching open conversation.
	 */
	private void updateConversationList(User user) {
		if (user != null) {
			String id = user.getUniqueId();
			Conversation conversation = getConversation(id);
			if(conversation != null) {
				UserProxy buddy = conversation.getBuddy();
				if(buddy != null) {
					buddy.setUser(user);
				}
			}
		}
	}

	/**
	 * A null name is sent as an empty string.
	 */
	public void createIMServ(String buddylistName) {
		CreateIMServ trans = new CreateIMServ(buddylistName == null ? "" : buddylistName);
		trans.execute();
	}

	/**
	 * Nothing is sent when the id is empty or there are no buddies to invite.
	 */
	public void invitePeopleToIMServ(String imServId, String[] buddies) {
		// Invite contacts to join conversation
		if (!StringUtil.isNullOrEmpty(imServId) && buddies != null && buddies.length > 0) {
			InviteIMServ trans = new InviteIMServ(imServId, buddies);
			trans.execute();
		}
	}

	public void fetchStoredIMs(Conversation conv, User user, int direction, int nToGet, FetchStoredIMs.Listener listener) {
		// Fetch stored IMs
		FetchStoredIMs trans = new FetchStoredIMs(conv, user, direction, nToGet, listener);
		trans.execute();
	}

	public void getMyIMServs(GetMyIMServs.Listener listener) {
		GetMyIMServs trans = new GetMyIMServs(listener);
		trans.execute();
	}

	public void getImServMembersList(String imservName, GetIMServMembers.Listener listener) {
		GetIMServMembers trans = new GetIMServMembers(imservName, listener);
		trans.execute();
	}

	/**
	 * Settings are fetched only for users that are IMServ entries.
	 */
	public void getImServSettings(User user) {
		if (user != null && user.isIMServ()) {
			GetIMServSettings trans = new GetIMServSettings(user);
			trans.execute();
		}
	}

	public void setShowLoadingSpinner(boolean show) {
		mShowLoadingSpinner = show;
	}

	public boolean showLoadingSpinner() {
		return mShowLoadingSpinner;
	}

	/**
	 * Releases the voice-note player and unregisters all four listeners. The restore flag is
	 * cleared so a later restoreSavedConversations would run again; the conversation list itself
	 * is kept.
	 */
	public void cleanup() {
		if (mVoiceNotePlayer != null) {
			mVoiceNotePlayer.release();
			mVoiceNotePlayer = null;
		}
		
		mEventManager.removeEventListener(mImEventListener);
		mEventManager.removeEventListener(mBuddyListEventListener);
		mEventManager.removeEventListener(mUserEventListener);
		mEventManager.removeEventListener(mConversationEventListener);
		mSavedConversationsRestored = false;
		mShowLoadingSpinner = false;
	}

	/**
	 * Sound is on by default; it is off only when a current identity exists and says so.
	 */
	private boolean isSoundEnabled() {
		IdentityManager identityManager = mSession.getIdentityManager();
		if (identityManager != null) {
			IdentityPreference identity = identityManager.getCurrentIdentity();
			if (identity != null) {
				return identity.isSoundEnabled();
			}
		}

		return true;
	}

	/**
	 * Counts the IM as unread and posts a notification unless the conversation screen is running
	 * and showing this same sender. The buddy's unread count is raised first, so the total sent in
	 * the UnreadEvent and to the notification manager already includes this IM.
	 */
	private void PlaySoundAndUpdateNotification(Conversation conv, IM im) {
		// update unread counts and notify only if the conversation is not visible on UI
		User sender = im.getSender();
		UserProxy currentBuddy = ConversationActivity.getCurrentBuddy();

		if (!ConversationActivity.isConvActivityRunning() || sender == null || currentBuddy == null
				|| !StringUtil.equalsIgnoreCase(sender.getUniqueId(), currentBuddy.getUniqueId())) {

			UserProxy userProxy = conv.getBuddy();
			userProxy.incrementUnreadIMs();
			int totalUnreadIMs = getTotalUnreadCount();

			UnreadEvent unreadEvent = new UnreadEvent("unreadIMsChange", totalUnreadIMs);
			mEventManager.dispatchEvent(unreadEvent);

			mAimNotificationManager.imReceived(im, conv, totalUnreadIMs);
		}
	}

	/**
	 * Handles "imserv" IMs, which are only added when a conversation for the sender already
	 * exists, as a source 5 bubble plus history entry. They are stored whatever the off-the-record
	 * setting, and notify only when the IM carries no action.
	 */
	private void onPicnicNotification(IM im) {
		// only handle IMServIM that is coming in from IMService Server
		if (im != null) {
			User user = im.getSender();
			if (user != null) {
				String message = im.getMessage();
				String metaData = im.getMetaData();
				String metaDataType = im.getMetaDataType();
				String sender = im.getSenderAimID();
				String msgID = im.getMessageID();
				IMServIM imServIm = new IMServIM(im);

				String key = user.getUniqueId();

				String displayname = user.getLabel();

				Conversation conv = getConversation(key);
				if (conv != null) {
					conv.setGroupChatInvite(im.isGroupChatInvite());
					ConversationBubble cb = new ConversationBubble(conv, message, displayname, (byte) 5, sender, im.getTimestampSeconds(), msgID, metaData, metaDataType, user.isOffTheRecord());
					conv.addBubble(cb);
					conv.addIMServIM(imServIm);
					addMessageToDatabase(key, conv, imServIm);
				}

				if (conv != null && !im.hasAction()) {
					PlaySoundAndUpdateNotification(conv, im);
				}
			}
		}
	}

	/**
	 * Received IMs are merged or start a new conversation; only IMs without an action and not
	 * discardable count as unread and notify.
	 */
	private void onIncomingIM(IM im) {
		if (im != null) {
			Conversation conv = addToConversation(im);
			if (conv != null) {
                if (!im.hasAction() && !im.canDiscard()) {

                    PlaySoundAndUpdateNotification(conv, im);
                }
            }
		}
	}

	/**
	 * Does nothing when the buddy has no unread IMs, so repeated calls send no extra MarkRead
	 * transactions. Otherwise it clears the count, tells the server, and sends the new total to
	 * the notification manager and as an UnreadEvent.
	 */
	public void resetUnreadIMs(UserProxy buddy) {
		if (buddy != null && buddy.getUnreadIMs() != 0) {
			buddy.resetUnreadIMs();
			markRead(buddy.getUniqueId());

			int totalUnreadIMs = getTotalUnreadCount();
			mAimNotificationManager.imCountUpdated(totalUnreadIMs, getConversation(buddy.getUniqueId()));

			UnreadEvent unreadEvent = new UnreadEvent("unreadIMsChange", totalUnreadIMs);
			mEventManager.dispatchEvent(unreadEvent);
		}
	}

	/**
	 * Merges an "imSent" echo as an outgoing bubble (source 1). The recipient is added to the
	 * buddy list as unknown if missing. If no conversation exists, one is created only when the
	 * proxy holds a User.
	 */
	private void addSentImToConversation(IM im) {
		if (im != null && mSession != null && mSession.getUser() != null) {
			String message = im.getMessage();
			String metaData = im.getMetaData();
			String metaDataType = im.getMetaDataType();
			String msgID = im.getMessageID();
			User recipient = im.getRecipient();
			IMServIM imServIM = new IMServIM(im);
			imServIM.setSource((byte) 1);

			String recipientUniqueId = null;
			if (recipient != null) recipientUniqueId = recipient.getUniqueId();

			String senderDisplayName = null;
			if (mSession != null) {
				User sender = mSession.getUser();
				if (sender != null) {
					senderDisplayName = sender.getLabel();
				}
			}
			int date = im.getTimestampSeconds();

			Conversation conversation = getConversation(recipientUniqueId);

			UserProxy userProxy = mBuddyListManager.getUser(recipientUniqueId);
			if (userProxy == null) {
				userProxy = mBuddyListManager.addUnknownBuddy(recipientUniqueId);
				userProxy.setUnknown(true);
				if (recipient != null) {
					userProxy.setUser(recipient);
				}
			}

			if (conversation != null) {
				// Echoes already in the conversation's history, for example a message
				// SendIMListener already stored, are skipped so no bubble is duplicated.
				if (!conversation.isInHistory(imServIM)) {
					String sender = mSession.getUser().getAimId();
					ConversationBubble bubble = new ConversationBubble(conversation, message, senderDisplayName, (byte) 1, sender, date, msgID, metaData, metaDataType, isConversationOffTheRecord(userProxy));
					if (!conversation.isSendingMessage()) // if we are currently
															// sending message,
															// this is simply
															// the sent message
															// returned from
															// fetched sent IMs
															// that we must
															// postpone after
															// sending messages
															// has completed.
						addSentImHelper(bubble, imServIM);
					else
						conversation.addSentImFetchedBubble(bubble); // this is
																		// sent
																		// from
																		// fetched
																		// sent
																		// ims
																		// so we
																		// postpone
																		// it
																		// until
																		// after
																		// we
																		// finish
																		// sending
																		// all
																		// px
																		// msg
																		// history
				}
			} else if (mSession.getUser() != null && userProxy.getUser() != null) {
				// Unlike the branch above, off-the-record is read from the User flag alone here.
				conversation = new Conversation(userProxy);
				ConversationBubble bubble = new ConversationBubble(conversation, message, senderDisplayName, (byte) 1, mSession.getUser().getAimId(), date, msgID, metaData, metaDataType, userProxy.getUser().isOffTheRecord());
				synchronized (mConversations) {
					mConversations.add(conversation);
				}
				addSentImHelper(bubble, imServIM);
				TabHostActivity tabHostActivity = TabHostActivity.get();
				if (tabHostActivity != null) {
					tabHostActivity.notifyChatTabDataSetChanged();
				}
			}
		}
	}

	/**
	 * Appends a sent bubble and its history entry, then refreshes activities. Off-the-record
	 * bubbles are shown and kept in memory but are not written to the database.
	 */
	private void addSentImHelper(ConversationBubble bubble, IMServIM imServIM) {
		Conversation conv = bubble.getConversation();
		String key = conv.getBuddy().getUniqueId();
		conv.updateOffTheRecordBubbles();

		imServIM.setOffTheRecord(bubble.isOffTheRecord());
		conv.addIMServIM(imServIM);
		conv.addBubble(bubble);

		// If it's not otr, add message to database.
		if (!bubble.isOffTheRecord()) {
			addMessageToDatabase(key, conv, imServIM);
		}

		updateConversationActivity(conv.getBuddy().getUniqueId());
	}

	/**
	 * Replays sent-IM echoes that were put off while a message was sending, skipping any that
	 * reached history in the meantime, then empties the list so none is replayed twice.
	 */
	public void flushSentImFetchedBubbles(ArrayList<ConversationBubble> sentImFetchedBubbles) {
		for (Iterator<ConversationBubble> it = sentImFetchedBubbles.iterator(); it.hasNext();) {
			ConversationBubble bubble = it.next();
			IMServIM imServIm = new IMServIM(bubble);
			if (!bubble.getConversation().isInHistory(imServIm))
				addSentImHelper(bubble, imServIm);
		}
		sentImFetchedBubbles.clear();
		
		TabHostActivity tabHostActivity = TabHostActivity.get();
		if (tabHostActivity != null) {
			tabHostActivity.notifyChatTabDataSetChanged();
		}
	}

	/**
	 * Creates a new Conversation Inserts the conversation in the in-memory
	 * list. Also inserts the incoming message in the DB.
	 */
	private Conversation createConversation(IM im, byte source) {
		// A null IM or sender yields null, which addToConversation passes back to its caller.
		Conversation conversation = null;
		if (im == null) return conversation;

		User sender = im.getSender();
		if (sender == null) return conversation;

		String message = im.getMessage();
		String metaData = im.getMetaData();
		String metaDataType = im.getMetaDataType();
		String from = im.getSenderAimID();
		String msgID = im.getMessageID();

		IMServIM imServIm = new IMServIM(im);

		String key = sender.getUniqueId();

		// Unknown senders get a new proxy registered on the buddy list, with the sender's ids and
		// nickname copied onto the proxy's User.
		UserProxy userProxy = mBuddyListManager.getUser(key);
		if (userProxy == null) {
			userProxy = new UserProxy(sender);
			mBuddyListManager.addUnknownBuddy(userProxy);
			userProxy.getUser().setAimId(sender.getAimId());
			userProxy.getUser().setDisplayId(sender.getDisplayId());
			userProxy.getUser().setNickname(sender.getNickname());
			userProxy.setUnknown(true);
			if (sender.isIMServ()) { // it's a group chat, set the User field
										// imServID
				userProxy.getUser().setImServID(key);
			}
		}

		conversation = new Conversation(userProxy);
		// Off-the-record is taken from the proxy, so it does not reflect im.isOffTheRecord();
		// addToConversation also skips the IM flag for unknown senders.
		ConversationBubble cb = new ConversationBubble(conversation, message, userProxy.getUser().getLabel(), source, from, im.getTimestampSeconds(), msgID, metaData, metaDataType, isConversationOffTheRecord(userProxy));
		conversation.addBubble(cb);
		synchronized (mConversations) {
			mConversations.add(conversation);
		}

		imServIm.setOffTheRecord(cb.isOffTheRecord());

		// --- Add message to database ---
		if (!im.isGroupChatInvite() && !cb.isOffTheRecord()) {
			addLatestMessageToConversation(conversation, imServIm);
		} else {
			conversation.addIMServIM(imServIm);
		}

		conversation.setGroupChatInvite(im.isGroupChatInvite());

		// A conversation created from an incoming IM is also reported to the server as active and
		// focused, via an UpdateConversation transaction.
		setConversationAsActiveAndFocusOnHost(conversation);
		return conversation;
	}

	/**
	 * If a conversation exists, adds the incoming message to it. Else, creates
	 * a new conversation. Inserts the incoming message to the DB.
	 */
	private Conversation addToConversation(IM im) {
		// Returns the conversation the IM was added to, or null for a null IM or sender.
		Conversation conversation = null;
		if (im == null) return conversation;

		User sender = im.getSender();
		if (sender == null) return conversation;

		String message = im.getMessage();
		String metaData = im.getMetaData();
		String metaDataType = im.getMetaDataType();
		String from = im.getSenderAimID();
		String msgID = im.getMessageID();

		IMServIM imServIm = new IMServIM(im);

		String key = sender.getUniqueId();
		String displayname = sender.getLabel();

		UserProxy userProxy = mBuddyListManager.getUser(key);
		// Stays false when the sender has no buddy-list proxy with a User, even if the IM itself
		// is off the record.
		boolean offTheRecord = false;
		if (userProxy != null && userProxy.getUser() != null) {
			offTheRecord = (isConversationOffTheRecord(userProxy) || im.isOffTheRecord());
		}

		imServIm.setOffTheRecord(offTheRecord);

		// --- If the convo exists, append the im to the chat ---
		conversation = getConversation(key);
		if (conversation != null) {
			conversation.setGroupChatInvite(im.isGroupChatInvite());
			if (conversation.getLastSource() == 2) {
				ConversationBubble lastBubble = conversation.getLastBubble();

				boolean insideTimeStampThreshold = false;
				if ((insideTimeStampThreshold && lastBubble.getSenderAimID() == null) || (insideTimeStampThreshold && lastBubble.getSenderAimID() != null && lastBubble.getSenderAimID().equalsIgnoreCase(from))) {
					lastBubble.append(message, metaData, metaDataType);
					conversation.addIMServIM(imServIm);
					// --- Add message to database ---
					if (!im.isGroupChatInvite() && !offTheRecord) {
						addMessageToDatabase(key, conversation, imServIm);
					}
				} else {
					ConversationBubble cb = new ConversationBubble(conversation, message, displayname, (byte) 2, from, im.getTimestampSeconds(), msgID, metaData, metaDataType, offTheRecord);
					conversation.updateOffTheRecordBubbles();
					conversation.addBubble(cb);
					imServIm.setOffTheRecord(cb.isOffTheRecord());
					conversation.addIMServIM(imServIm);
					// --- Add message to database ---
					if (!im.isGroupChatInvite() && !offTheRecord) {
						addMessageToDatabase(key, conversation, imServIm);
					}
				}
			} else {
				// A new incoming bubble (source 2). Off-the-record bubbles are updated before it
				// is added, and the IM is stored unless it is a group chat invite or off the
				// record.
				ConversationBubble cb = new ConversationBubble(conversation, message, displayname, (byte) 2, from, im.getTimestampSeconds(), msgID, metaData, metaDataType, offTheRecord);

				conversation.updateOffTheRecordBubbles();
				conversation.addBubble(cb);
				conversation.addIMServIM(imServIm);
				// --- Add message to database ---
				if (!im.isGroupChatInvite() && !offTheRecord) {
					addMessageToDatabase(key, conversation, imServIm);
				}
			}
		}
		// --- If the convo doesn't exist, create it and add the IM ---
		else {
			// The new conversation carries this IM as its first bubble, so nothing more is added
			// here.
			conversation = createConversation(im, (byte) 2);
		}

		// If the conversation screen is showing this very proxy, identity-compared, the IM is
		// marked read on the server at once.
		if (mConversationActivity != null && mConversationActivity.isShown()) {
			if (ConversationActivity.getCurrentBuddy() != null && ConversationActivity.getCurrentBuddy() == conversation.getBuddy()) {
				markRead(key);
			}
		}
		return conversation;
	}

	/**
	 * Creates a conversation for the given user without adding it to the list.
	 * 
	 * @param to
	 */
	public Conversation startConversation(String to) {
		// The proxy may be null when to is not on the buddy list.
		Conversation conv = new Conversation(mBuddyListManager.getUser(to));
		return conv;
	}

	/**
	 * Adds conversation to list.
	 * 
	 * @param conversation
	 */
	public void addConversationToList(Conversation conversation) {
		if (conversation != null) {
			synchronized (mConversations) {
				mConversations.add(conversation);
			}
		}
	}

	/**
	 * Removes the conversation with the given unique id from the list, optionally
	 * closing it on the host as well.
	 * 
	 * @param toUniqueId
	 * @param onHost
	 */
	public void closeConversation(String toUniqueId, boolean onHost) {
		// Null or empty ids are ignored; so are ids with no open conversation, in which case
		// nothing is sent to the host either.
		if (StringUtil.isNullOrEmpty(toUniqueId)) return;

		if(Globals.tracing()) Log.i("aim", "ConversationManager#closeConversation(" + toUniqueId + ", " + onHost + ")");

		Conversation conversation = getConversation(toUniqueId);
		if (conversation != null)
		{
			// Any playing voice note is stopped without a UI update, because its conversation may
			// be the one closing.
			if (mVoiceNotePlayer != null) {
				mVoiceNotePlayer.stop(false);
			}

			// Unread counts are cleared before removal so the totals dispatched to the
			// notifications no longer include this conversation.
			resetUnreadIMs(conversation.getBuddy());
			synchronized (mConversations) {
				mConversations.remove(conversation);
			}

			if (onHost) {
				if (mSession != null && mSession.getUser() != null) {
					closeConversationOnHost(mSession.getUser().getAimId(), toUniqueId);
				}
			}
		}
		
		return;
	}

	/**
	 * Resets unread counts and, when onHost is true, asks the host to close each conversation that
	 * has a buddy id, then empties the list. The iteration itself does not hold the list's lock;
	 * only the final clear does.
	 */
	public void closeAllConversations(boolean onHost) {
		if(mConversations == null) return;
		if(Globals.tracing()) Log.i("aim", "ConversationManager#closeAllConversations(" + onHost + ")");
		for(Conversation conversation : mConversations) {
			UserProxy conversationUserProxy = conversation != null ? conversation.getBuddy() : null;
			String conversationBuddyUniqueId = conversationUserProxy != null ? conversationUserProxy.getUniqueId() : null;

			resetUnreadIMs(conversationUserProxy);
			
			if(onHost && mSession != null && mSession.getUser() != null && !StringUtil.isNullOrEmpty(conversationBuddyUniqueId)) {
				if(Globals.tracing()) Log.i("aim", "Closing: " + mSession.getUser().getLabel() + "  " + mSession.getUser().getAimId() + "  " + conversationBuddyUniqueId);
				closeConversationOnHost(mSession.getUser().getAimId(), conversationBuddyUniqueId);
			} else if (onHost && Globals.tracing()) {
				if(mSession != null && mSession.getUser() != null) Log.e("aim", "ERROR: COULD NOT CLOSE!  " + mSession.getUser().getLabel() + "  " + mSession.getUser().getAimId() + " conversationBuddyUniqueId=" + conversationBuddyUniqueId);
				else Log.e("aim", "ERROR: COULD NOT CLOSE because mSession.getUser() is NULL!");
			}
		}
		synchronized (mConversations) {
			mConversations.clear();
		}
	}

	/**
	 * Only sends the CloseConversation transaction when both ids are present.
	 */
	private void closeConversationOnHost(String userAimId, String targetAimId) {
		if (StringUtil.isNullOrEmpty(userAimId) || StringUtil.isNullOrEmpty(targetAimId)) {
			return;
		}

		if(Globals.tracing()) Log.i("aim", "ConversationManager#closeConversation(" + userAimId + ", " + targetAimId + ") executing transaction CloseConversation");
		CloseConversation trans = new CloseConversation(userAimId, targetAimId);
		trans.execute();

		return;
	}

	/**
	 * Turns the text into HTML and records it as an unsent outgoing bubble and unsent database row
	 * before anything goes to the network, so a failed or interrupted send still leaves the
	 * message visible. A conversation is created when the buddy has none, and an unknown recipient
	 * is added to the buddy list.
	 */
	public void sendIM(String to, String originalText, String myline, Uri photoUri, String photoUrl, Location location)
	{
		String message = AIMUtils.convertToHTML(originalText.toString());
		String senderDisplayName = mSession.getUser().getLabel();
		
		// It's something we must send to the server
		UserProxy userProxy = mBuddyListManager.getUser(to);

		if (userProxy == null)
			userProxy = mBuddyListManager.addUnknownBuddy(to);

		String key = (userProxy != null) ? userProxy.getUniqueId() : null;
		// Without a proxy User, the message is not treated as off the record.
		boolean offTheRecord = (userProxy != null && userProxy.getUser() != null ? isConversationOffTheRecord(userProxy) : false);

		// Find conversation, if not found create one
		// Generate conversation object
		String metaData = IM.createMetadataStringForUnsendMessage(photoUri, photoUrl, location);
		String metaDataType = "json";
		Conversation conversation = getConversation(key);
		ConversationBubble conversationBubble;
		if (conversation != null) {
			conversationBubble = new ConversationBubble(conversation, message, senderDisplayName, (byte) 1, mSession.getUser().getAimId(), 0, null, metaData, metaDataType, offTheRecord);

			// Add bubble to conversation, insert into database
			conversation.addOutgoingBubble(conversationBubble);
			addUnsendMessageToDatabase(key, conversation, new IMServIM(conversationBubble));
		}
		else
		{
			Conversation newConversation = new Conversation(userProxy);
			conversationBubble = new ConversationBubble(newConversation, message, senderDisplayName, (byte) 1, mSession.getUser().getAimId(), 0, null, metaData, metaDataType, offTheRecord);
			newConversation.addOutgoingBubble(conversationBubble);
			addUnsendMessageToDatabase(key, newConversation, new IMServIM(conversationBubble));
			synchronized (mConversations) {
				mConversations.add(newConversation);
			}
		}

		// The listener carries the bubble and conversation key so the outcome can update the
		// bubble and move the stored row from unsent to sent.
		SendIM trans = new SendIM(to, message, false, new SendIMListener(conversationBubble, key), photoUri, photoUrl, location);

		sendIM(trans, conversationBubble, userProxy);
	}

	/**
	 * Marks the bubble as the conversation's current sending bubble in state 3, links the
	 * transaction to it, flags whether the recipient is offline and starts the send. While a
	 * bubble is current, sent-IM echoes are put off by addSentImToConversation. Either null
	 * argument, or a bubble without a conversation or proxy, leaves everything untouched.
	 */
	public void sendIM(SendIM trans, ConversationBubble conversationBubble, UserProxy userProxy) {
		if ((trans != null) && (conversationBubble != null)) {
			Conversation conversation = conversationBubble.getConversation();
			if (conversation != null && userProxy != null) {
				conversation.setCurrentSendingBubble(conversationBubble);
				conversationBubble.setSendIMTransaction(trans);
				conversationBubble.setSendStatus(3);

				// --- Add sending transaction ---
				trans.setOfflineIM(userProxy.isOffline((Globals.getSession())));
				trans.execute();
				if (isSoundEnabled()) {
					boolean snd = Globals.getSession().getPreferenceManager().getSharedPreferences().getBoolean("notifications_sending_im", AIMPreferenceManager.SOUNDS_SENDING_IM_DEF);
					if (snd && conversation != null && !conversation.isMuteSounds()) {
					}
				}
			}
		}
	}

	public void playSoundAimSoundPostFetchEvents() {
		if (isSoundEnabled()) {
		}
	}

	/**
	 * The logged-in id is passed along with the accept or decline choice.
	 */
	public void handleIMServInvite(String imServName, boolean accept) {
		IMServInvite trans = new IMServInvite(imServName, accept, getLoginAimIdHelper());
		trans.execute();
	}

	/**
	 * Plays a preview only in normal ringer mode, at the ring stream's current volume; the sound
	 * name is mapped to a resource id and then to its loaded sample.
	 */
	public void testSound(String sound) {
		AudioManager audioMgr = (AudioManager) Globals.sContext.getSystemService(Context.AUDIO_SERVICE);
		int rmod = audioMgr.getRingerMode();
		if (rmod == AudioManager.RINGER_MODE_NORMAL) {
			int soundResourceID = IdentityPreference.getSoundResourceID(sound);
			int volume = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
			mSoundPool.play(mSoundPoolMap.get(soundResourceID), volume, volume, 1, 0, 1f);
		}
	}

	/**
	 * Builds a SoundPool with up to 4 simultaneous streams on the ring stream and loads every
	 * entry of the sounds array from index 1 on; entry 0 gets no sample.
	 */
	private void loadSounds() {
		mSoundPool = new SoundPool(4, AudioManager.STREAM_RING, 100);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		String[] sounds = Globals.sContext.getResources().getStringArray(R.array.sounds);
		for (int i = 1; i < sounds.length; i++) {
			int soundResourceID = IdentityPreference.getSoundResourceID(sounds[i]);
			mSoundPoolMap.put(soundResourceID, mSoundPool.load(Globals.sContext, soundResourceID, 1));
		}
	}

	/**
	 * Finds the Conversation based on its buddy's unique id
	 * 
	 * @param uniqueId
	 */
	public Conversation getConversation(String uniqueId) {
		// Returns null for null or empty ids. The scan holds the list's lock, so it does not
		// interleave with the synchronized adds and removals.
		if(!StringUtil.isNullOrEmpty(uniqueId)) {
			synchronized (mConversations) {
				for (Conversation conversation : mConversations) {
					UserProxy userProxy = conversation != null ? conversation.getBuddy() : null;
					String key = userProxy != null ? userProxy.getUniqueId() : null;
					if(!StringUtil.isNullOrEmpty(key) && StringUtil.equalsIgnoreCase(uniqueId, key)) {
						return conversation;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the list of conversations
	 */
	public List<Conversation> getConversationList() {
		// The live Vector is returned, not a copy; callers see, and can cause, later changes.
		return mConversations;
	}

	/**
	 * Import all conversations saved to conversation history.
	 */
	private void restoreSavedConversations() {
		// Open tabs are finished before the restore begins.
		if(TabHostActivity.get() != null) TabHostActivity.get().finishTabs();
		
		if(mConversations == null) {
			if(Globals.tracing()) Log.w("aim", "ConversationManager.restoreSavedConversations(): mConversations == NULL... so NOT RESTORING CONVERSATIONS.");
			return;
		}
		
		if(mNotifyingAsyncQueryHandler == null) {
			if(Globals.tracing()) Log.w("aim", "ConversationManager.restoreSavedConversations(): mNotifyingAsyncQueryHandler == NULL... so NOT RESTORING CONVERSATIONS.");
			return;
		}
		
		if (mSavedConversationsRestored) {
			if(Globals.tracing()) Log.w("aim", "ConversationManager.restoreSavedConversations(): mSavedConversationsRestored == TRUE... so NOT RESTORING CONVERSATIONS.");
			return;
		}

		// Set before the query starts, so a second buddy-list-ready event does not start a second
		// restore.
		mSavedConversationsRestored = true;
		mShowLoadingSpinner = true;
		
		// With a server list present, the conversations it created are kept, and each is rebound
		// to the buddy list's proxy, or its own proxy is registered as unknown.
		if (mContinuousClientList != null && mContinuousClientList.size() > 0 && mBuddyListManager != null) {
			if(Globals.tracing()) Log.w("aim", "ConversationManager.restoreSavedConversations(): mContinuousClientList.size() = " + mContinuousClientList.size() + " " + mContinuousClientList.toArray().toString());
			synchronized (mConversations) {
				for (int i = 0; i < mConversations.size(); i++) {
					Conversation c = mConversations.get(i);
					if(c == null) {
						if(Globals.tracing()) Log.e("aim", "ConversationManager.restoreSavedConversations(): NULL CONVERSATION FOUND. SKIPPING.");
						continue;
					} else {
						UserProxy userProxy = c.getBuddy();
						if(userProxy == null) {
							if(Globals.tracing()) Log.i("aim", "ConversationManager.restoreSavedConversations(): null UserProxy");
							continue;
						}							

						UserProxy buddyOnBuddylist = mBuddyListManager.getUser(userProxy.getUniqueId());
						
						if(Globals.tracing()) Log.i("aim", "ConversationManager.restoreSavedConversations(): " + c.getBuddy().getLabel());
						
						if(buddyOnBuddylist != null) {
							c.setBuddy(buddyOnBuddylist);
						} else {
							userProxy.setUnknown(true);
							mBuddyListManager.addUnknownBuddy(userProxy);
							c.setBuddy(userProxy);
						}
					}					
				}				
			}
			TabHostActivity tabHostActivity = TabHostActivity.get();
			if (tabHostActivity != null) {
				tabHostActivity.notifyChatTabDataSetChanged();
			}
		} else if(mConversations != null) {
			if(Globals.tracing()) Log.w("aim", "ConversationManager.restoreSavedConversations(): mContinuousClientList.size() == 0 THIS IS PROBABLY NOT GOOD.");
			// --- clear out all of the existing conversations, if there are any. The retrieved ones' objects will represent them in memory correctly ---
			synchronized (mConversations) {
				mConversations.clear();
			}
		}
		
		// Without a logged-in id no query starts, so the spinner stays on until something else
		// ends loading.
		String loginAimId = getLoginAimIdHelper();
		if (!StringUtil.isNullOrEmpty(loginAimId)) {
			String selection = "login_aim_id=?";
			String[] selectionArgs = {loginAimId};
			mNotifyingAsyncQueryHandler.startQuery(RestoreConversationsQuery._TOKEN, null, ConversationContract.Conversations.CONTENT_URI, null, selection, selectionArgs, null);
		}
	}

	/**
	 * Every registered activity is refreshed for the id; each decides for itself whether it shows
	 * that conversation.
	 */
	private void updateConversationActivity(String id) {
		if (mConversationActivityList != null) {
			Iterator<ConversationActivity> iterator = mConversationActivityList.iterator();
			while (iterator.hasNext()) {
				ConversationActivity conversationActivity = iterator.next();
				conversationActivity.updateConversationView(id);
			}
		}
	}

	/**
	 * Adds message to the database
	 * 
	 * @param to
	 * @param conv
	 * @param imServIm
	 */
	public void addMessageToDatabase(String to, Conversation conv, IMServIM imServIm)
	{
		// Writes one sent row (is_sent 1) asynchronously. Rows are keyed by the lower-cased login
		// id and the lower-cased to id, except that a buddy whose User has an IMServ id is stored
		// under that id as given. Calls without a login id or target are ignored.
		if (conv == null || imServIm == null || mNotifyingAsyncQueryHandler == null) return;

		String loginAimId = getLoginAimIdHelper();
		if (StringUtil.isNullOrEmpty(loginAimId)) return;

		if (StringUtil.isNullOrEmpty(to)) return;
		String toUniqueId = to.trim().toLowerCase();

		User buddy = null;
		UserProxy userProxy = conv.getBuddy();
		if (userProxy != null) buddy = userProxy.getUser();
		String imServId = null;
		if (buddy != null) imServId = buddy.getImServID();
		if (!StringUtil.isNullOrEmpty(imServId)) toUniqueId = imServId;

		ContentValues values = new ContentValues();

		values.put("login_aim_id", loginAimId);
		values.put("to_unique_id", toUniqueId);
		values.put("sender_aim_id", imServIm.getSender());
		values.put("message", imServIm.getMessage());
		values.put("message_id", imServIm.getMsgID());
		values.put("date", imServIm.getDate());
		values.put("source", String.valueOf(imServIm.getSource()));
		values.put("parent_msg_id", imServIm.getParentMsgId());
		values.put("meta_data_type", imServIm.getMetaDataType());
		// Empty or null metadata is stored as an empty string.
		values.put("meta_data", StringUtil.isNullOrEmpty(imServIm.getMetaData()) ? "" : imServIm.getMetaData());
		values.put("url_info", imServIm.getURLInfo());
		values.put("is_sent", 1);
		
		mNotifyingAsyncQueryHandler.startInsert(ConversationContract.ConversationMessages.CONTENT_URI, values);
	}

	/**
	 * Writes an unsent row (is_sent 0) with no sender, message id or source; the row is later
	 * found again by login id, lower-cased target and date, so the bubble's timestamp must not
	 * change before the row is removed or updated.
	 */
	private void addUnsendMessageToDatabase(String to, Conversation conv, IMServIM imServIm)
	{
		if (conv == null || imServIm == null || mNotifyingAsyncQueryHandler == null) {
			return;
		}

		String loginAimId = getLoginAimIdHelper();
		if (StringUtil.isNullOrEmpty(loginAimId)) return;
		if (StringUtil.isNullOrEmpty(to)) return;

		String toUniqueId = to.trim().toLowerCase();

		ContentValues values = new ContentValues();

		values.put("login_aim_id", loginAimId);
		values.put("to_unique_id", toUniqueId);
		values.putNull("sender_aim_id");
		values.put("message", imServIm.getMessage());
		values.putNull("message_id");
		values.put("date", imServIm.getDate());
		values.putNull("source");
		values.putNull("parent_msg_id");
		values.put("meta_data_type", imServIm.getMetaDataType());
		values.put("meta_data", imServIm.getMetaData());
		values.putNull("url_info");
		values.put("is_sent", 0);
		
		mNotifyingAsyncQueryHandler.startInsert(ConversationContract.ConversationMessages.CONTENT_URI, values);
	}

	/**
	 * Deletes the unsent row for this target whose date equals timestamp; it relies on that date
	 * being unique among the target's unsent rows.
	 */
	private void removeUnsendMessageFromDatabase(String to, int timestamp) {
		if(mNotifyingAsyncQueryHandler != null) {
			String loginAimId = getLoginAimIdHelper();
			if(!StringUtil.isNullOrEmpty(loginAimId) && !StringUtil.isNullOrEmpty(to)) {
				String toUniqueId = to.trim().toLowerCase();

				String selection = "login_aim_id=? AND to_unique_id=? AND is_sent=0 AND date=?";
		
				String[] selectionArgs = {loginAimId, toUniqueId, Integer.toString(timestamp)};
				mNotifyingAsyncQueryHandler.startDelete(-1, null, ConversationContract.ConversationMessages.CONTENT_URI, selection, selectionArgs);
			}
		}
	}
	
	/**
	 * Rewrites the unsent row after a photo upload or location lookup changes the message or
	 * metadata, so a resend from storage uses the final content.
	 */
	private void updateUnsendMessageFromDatabase(ConversationBubble conversationBubble, String to, String message, String metaData, String metaDataType) {
		if(mNotifyingAsyncQueryHandler != null && conversationBubble != null) {
			// unsent messages have no message ID, so they are identified by their timestamp
			int timestamp = conversationBubble.getTimestamp();
			Conversation conversation = conversationBubble.getConversation();
			if(conversation != null) {
				String loginAimId = getLoginAimIdHelper();
				if(!StringUtil.isNullOrEmpty(loginAimId) && !StringUtil.isNullOrEmpty(to)) {
					String toUniqueId = to.trim().toLowerCase();

					ContentValues values = new ContentValues();
					values.putNull("sender_aim_id");
					values.put("message", message);
					values.putNull("message_id");
					values.put("date", timestamp);
					values.putNull("source");
					values.putNull("parent_msg_id");
					values.put("meta_data_type", metaDataType);
					values.put("meta_data", metaData);
					values.putNull("url_info");
					values.put("is_sent", 0);

					String selection = "login_aim_id=? AND to_unique_id=? AND is_sent=0 AND date=?";

					String[] selectionArgs = {loginAimId, toUniqueId, Integer.toString(timestamp)};
					mNotifyingAsyncQueryHandler.startUpdate(-1, null, ConversationContract.ConversationMessages.CONTENT_URI, values, selection, selectionArgs);
				}
			}
		}
	}
	
	/**
	 * Deletes the stored conversation row for this target (the Conversations table, not its
	 * messages), and forgets it as the last restored conversation if its AIM id matches the
	 * lower-cased id.
	 */
	public void clearConversation(String to) {
		if(Globals.tracing()) Log.i("aim", "ConversationManager#clearConversation() id=" + to);
		if(mNotifyingAsyncQueryHandler != null) {
			String loginAimId = getLoginAimIdHelper();
			
			if(!StringUtil.isNullOrEmpty(loginAimId) && !StringUtil.isNullOrEmpty(to)) {		
				String toUniqueId = to.trim().toLowerCase();				
				String selection = "login_aim_id=? AND to_unique_id=?";					
				String[] selectionArgs = {loginAimId, toUniqueId};
				
				if(mLastConversation != null && mLastConversation.getBuddy() != null && mLastConversation.getBuddy().getAimId() != null 
						&& mLastConversation.getBuddy().getAimId().equals(toUniqueId)) {
					mLastConversation = null;
				}
				
				mNotifyingAsyncQueryHandler.startDelete(-1, null, ConversationContract.Conversations.CONTENT_URI, selection, selectionArgs);
			}
		}
	}

	/**
	 * Reset all chats to as if the application was restarted.
	 */
	public void resetAllChats() {
		// Runs under the list lock so no conversation is added or removed during the reset.
		synchronized (mConversations) {
			int len = mConversations.size();
			for (int i = 0; i < len; i++) {
				mConversations.get(i).reset();
			}
		}
	}

	/**
	 * Falls back to the given name when the buddy list has no proxy for it.
	 */
	public String getUserLabel(String name) {
		String label = name;
		final BuddyListManager blManager = Globals.getSession().getBuddyListManager();
		if (blManager != null) {
			// Find UserProxy from buddylist
			final UserProxy user = blManager.getUser(name);
			if (user != null) {// Replace label if UserProxy exists
				label = user.getLabel();
			}
		}
		return label;
	}

	/**
	 * Callback container class for when sending <code>ConversationBubble</code>
	 * completes.
	 */
	public static class SendIMListener implements SendIM.OnCompleteListener {
		private ConversationBubble mBubble;
		private String mToUniqueId;
		private ConversationManager mConversationManager;

		public SendIMListener(ConversationBubble bubble, String toUniqueId) {
			mBubble = bubble;
			mToUniqueId = toUniqueId;
			// The manager is looked up from the session when the listener is built, so the
			// callbacks go to that instance.
			mConversationManager = Globals.getSession().getConversationManager();
		}

		/**
		 * Clears the sending bubble first, so the echoes being flushed are added directly instead
		 * of being deferred again.
		 */
		private void onListenerCompleted(boolean succeeded) {
			Conversation conversation = null;
			if (mBubble != null) {
				conversation = mBubble.getConversation();
			}

			if (conversation != null) {
				conversation.setCurrentSendingBubble(null);
				ArrayList<ConversationBubble> sentImFetchedBubbles = conversation.getSentImFetchedBubbleList();
				mConversationManager.flushSentImFetchedBubbles(sentImFetchedBubbles);
			}
		}

		public void onSucceeded(String msgID, int timeStamp) {
			if (mBubble != null) {
				mBubble.setSendStatus(1);
				mBubble.setSendIMTransaction(null);

				Conversation conversation = mBubble.getConversation();
				if (conversation != null) {
					// The bubble moves from the outgoing list into the conversation's regular
					// bubbles.
					conversation.removeOutgoingBubble(mBubble);
					conversation.addBubble(mBubble);
				}
			}

			if (mConversationManager != null) {
				mConversationManager.onSucceeded(mToUniqueId);
			}

			if (!StringUtil.isNullOrEmpty(msgID)) {
				mBubble.setMessageID(msgID);
			}

			if (mConversationManager != null && mBubble != null) {
				// The unsent row is deleted using the bubble's original timestamp, which is the
				// date it was stored under; this must run before the server timestamp replaces it
				// below.
				mConversationManager.removeUnsendMessageFromDatabase(mToUniqueId, mBubble.getTimestamp());
			}

			IMServIM imServIm = new IMServIM(mBubble);

			// A zero or negative server timestamp keeps the local one.
			if (timeStamp > 0) {
				imServIm.setDate(timeStamp);
				mBubble.setTimestamp(timeStamp);
			}

			if (!StringUtil.isNullOrEmpty(mToUniqueId) && mBubble != null && mConversationManager != null) {
				mBubble.getConversation().addIMServIM(imServIm);
				// Off-the-record messages are kept in history but never written to storage.
				if (!mBubble.isOffTheRecord()) {
					mConversationManager.addMessageToDatabase(mToUniqueId, mBubble.getConversation(), imServIm);
				}
			}
			
			onListenerCompleted(true);
		}

		public void onFailed() {
			if (mBubble != null) {
				mBubble.setSendStatus(4);
			}

			if (mConversationManager != null) {
				mConversationManager.onFailed(mToUniqueId);
			}
			
			onListenerCompleted(false);
		}

		public void onCancelled() {
			if (mBubble != null) {
				mBubble.setSendStatus(4);
			}

			if (mConversationManager != null)
				mConversationManager.onCancelled(mToUniqueId);
			
			onListenerCompleted(false);
		}
		
		@Override
		public void onPhotoUploadComplete(String message, String metaData, String metaDataType) {
			updateHelper(message, metaData, metaDataType);
		}
		
		@Override
		public void onLocationShortUrlReceived(String message, String metaData, String metaDataType) {
			updateHelper(message, metaData, metaDataType);
		}
		
		/**
		 * Updates the stored unsent row before the bubble's own metadata changes, so both agree on
		 * the new content.
		 */
		private void updateHelper(String message, String metaData, String metaDataType) {
			if(mBubble != null && mConversationManager != null) {
				mConversationManager.updateUnsendMessageFromDatabase(mBubble, mToUniqueId, message, metaData, metaDataType);
			}
			if (mBubble != null) {
				mBubble.setMetaData(metaData);
				mBubble.setMetaDataType(metaDataType);
			}
		}
	}

	/**
	 * Register callback function to call when sending completes
	 */
	public void registerSendIMListener(ConversationActivity ca) {
		// Duplicates and nulls are ignored, so an activity is refreshed only once per change.
		if (mConversationActivityList != null) {
			if (ca != null && !mConversationActivityList.contains(ca)) {
				mConversationActivityList.add(ca);
			}
		}
	}

	/**
	 * Unregister callback for sending completion
	 */
	public void unregisterSendIMListener(ConversationActivity ca) {
		if (mConversationActivityList != null) {
			if (ca != null && mConversationActivityList.contains(ca)) {
				mConversationActivityList.remove(ca);
			}
		}
	}


	@Override
	public void onSucceeded(String to) {
		if (mConversationActivityList != null) {
			Iterator<ConversationActivity> iterator = mConversationActivityList.iterator();
			while (iterator.hasNext()) {
				ConversationActivity conversationActivity = iterator.next();
				conversationActivity.updateConversationView(to);
			}
		}
	}

	@Override
	public void onCancelled(String to) {
		if (mConversationActivityList != null) {
			Iterator<ConversationActivity> iterator = mConversationActivityList.iterator();
			while (iterator.hasNext()) {
				ConversationActivity conversationActivity = iterator.next();
				conversationActivity.updateConversationView(to);
			}
		}
	}

	@Override
	public void onFailed(String to) {
		if (mConversationActivityList != null) {
			Iterator<ConversationActivity> iterator = mConversationActivityList.iterator();
			while (iterator.hasNext()) {
				ConversationActivity conversationActivity = iterator.next();
				conversationActivity.updateConversationView(to);
			}
		}
	}

	/**
	 * Deletes every stored message row for the conversation's lower-cased buddy id under the
	 * logged-in id; the in-memory bubbles are not touched.
	 */
	public void purgeConversationMessages(Conversation conversation) {
		if(conversation != null) {
			if(Globals.tracing()) Log.i("aim", "ConversationManager#purgeConversationMessages() id=" + conversation.getBuddy().getLabel());
			if(mNotifyingAsyncQueryHandler != null) {
				String loginAimId = getLoginAimIdHelper();
				if(!StringUtil.isNullOrEmpty(loginAimId)) {
					String toUniqueId = null;
					String uid = null;
					if(conversation.getBuddy() != null) uid = conversation.getBuddy().getUniqueId();
					if(!StringUtil.isNullOrEmpty(uid)) toUniqueId = uid.trim().toLowerCase();				
					
					if(!StringUtil.isNullOrEmpty(toUniqueId)) {				
						String selection = "login_aim_id=? AND to_unique_id=?";
						String[] selectionArgs = {loginAimId, toUniqueId};
						mNotifyingAsyncQueryHandler.startDelete(-1, null, ConversationContract.ConversationMessages.CONTENT_URI, selection, selectionArgs);
					}
				}
			}
		}
	}
	
	/**
	 * Removes outgoing bubbles from the last to the first until none are left; database rows stay
	 * in place.
	 */
	public void deleteAllOutgoing(Conversation conversation) {		
		int OutgoingBubbleCount;		
		while( (OutgoingBubbleCount = conversation.getOutgoingBubbleCount()) > 0) {
			conversation.removeOutgoingBubble(conversation.getOutgoingBubbleAt(OutgoingBubbleCount - 1));
		}				
	}
	
	/**
	 * Only bubbles that have not succeeded are removed; the conversation's sending slot is cleared
	 * only if it held this bubble, and the unsent row is deleted by timestamp. When
	 * postFetchedBubbles is true, any echoes deferred during sending are flushed as well.
	 */
	public void deleteOutgoingMessage(ConversationBubble bubble, boolean postFetchedBubbles) { // remove outgoing message from conversation
		if (bubble != null) {
			Conversation conversation = bubble.getConversation();
			if (conversation != null && !bubble.isMessageSucceeded()) {
				if (conversation.getCurrentSendingBubble() == bubble) conversation.setCurrentSendingBubble(null); // only set it to null if it is the same bubble currently being sent
				conversation.removeOutgoingBubble(bubble);
				
				String uid = null;
				if (conversation.getBuddy() != null) uid = conversation.getBuddy().getUniqueId();
				int timestamp = bubble.getTimestamp();
				removeUnsendMessageFromDatabase(uid, timestamp);
				
				// if there are fetched sent IMs, go ahead and reprocess all remaining bubbles
				if (postFetchedBubbles) {
					conversation.setCurrentSendingBubble(null);
					ArrayList<ConversationBubble> sentImFetchedBubbles = conversation.getSentImFetchedBubbleList();
					flushSentImFetchedBubbles(sentImFetchedBubbles);
				}
			}
		}
	}
	
	/**
	 * Retrieve more history for a conversation from local phone storage
	 * @param conv
	 * @param currentSize
	 * @param oldSize
	 * @param listener
	 */
	public void mergeOldConversationBubbles(Conversation conv, int currentSize, int oldSize, ConversationBubblesListener listener) {
		// Pages older bubbles in from storage by bubble id. Example: oldSize 50, currentSize 30
		// and old-bubble index 100 fetch ids 100 to 119 in timestamp order; the result arrives at
		// onRestoreConversationBubblesQueryComplete with the conversation, the 20 and the listener
		// as cookie.
		if (conv != null) {
			int numToFetch = oldSize - currentSize;
			String loginAimId = getLoginAimIdHelper();
			
			if(!StringUtil.isNullOrEmpty(loginAimId)) {
				String toUniqueId = null;
				String uid = null;
				if(conv.getBuddy() != null) uid = conv.getBuddy().getUniqueId();
				if(!StringUtil.isNullOrEmpty(uid)) toUniqueId = uid.trim().toLowerCase();				
				
				if(!StringUtil.isNullOrEmpty(toUniqueId)) {
					Object[] cookies = {conv, new Integer(numToFetch), listener};
					int fromBubbleId = conv.getOldBubbleIndex();
					int toBubbleId = conv.getOldBubbleIndex() + numToFetch;
					String selection = "login_aim_id=? AND to_unique_id=? AND bubble_id>=? AND bubble_id<?";
					String[] selectionArgs = {loginAimId, toUniqueId, Integer.toString(fromBubbleId), Integer.toString(toBubbleId)};
					mNotifyingAsyncQueryHandler.startQuery(RestoreConversationBubblesQuery._TOKEN, cookies, ConversationContract.ConversationBubbles.CONTENT_URI, null, selection, selectionArgs, "timestamp ASC");
				}
			}
		}
	}	

	private String getLoginAimIdHelper() {
		String result = null;
		// Lower-cased and trimmed so it matches the keys written by the database helpers; null
		// when there is no session user.
		if(mSession != null && mSession.getUser() != null) result = mSession.getUser().getAimId().trim().toLowerCase();
		return result;
	}
	
	public void removeIMServMember(String imservName, String memberName) {
		RemoveIMServMember trans = new RemoveIMServMember(imservName, memberName);
		trans.execute();
	}

	public void deleteIMServ(String imservName) {
		DeleteIMServ trans = new DeleteIMServ(imservName);
		trans.execute();
	}
	
	/**
	 * Query tokens routed by onQueryComplete; deletes and updates use -1 instead.
	 */
	private interface RestoreConversationsQuery {
		int _TOKEN = 1;
	}
	
	private interface RestoreConversationBubblesQuery {
		int _TOKEN = 2;
	}
	
	private interface RestoreConversationMessagesQuery {
		int _TOKEN = 3;
	}
	
	private interface RestoreConversationUnsendMessagesQuery {
		int _TOKEN = 4;
	}
	
	/**
	 * Newer last-message dates sort first; nulls go last, and equal dates compare equal. Example:
	 * dates 100 and 200 give 1, so the conversation dated 200 comes first.
	 */
	private static class ConversationComparable implements Comparator<Conversation> {
		@Override
		public int compare(Conversation a, Conversation b) {
			int result = 0;

			if (a != null || b != null) {
				if (a == null) result = 1;
				else if (b == null) result = -1;
				else if (a.getLastMessageDate() != b.getLastMessageDate()) {
					result = a.getLastMessageDate() > b.getLastMessageDate() ? -1 : 1;
				}
			}

			return result;
		}
	}

	public void sortConversations() {
		if (mConversations != null) {
			if (Globals.tracing()) {
				Log.d("aim", "ConversationManager#sortConversations() called with " + mConversations.size() + " conversations.");
			}
			// Sorted in place under the lock, so getConversation cannot scan a half-sorted list.
			synchronized (mConversations) {
				Collections.sort(mConversations, mConversationComparable);
			}
		} else {
			if (Globals.tracing()) Log.e("aim", "ConversationManager#sortConversations() called but mConversations == NULL!");
		}
	}

	// offTheRecord methods
	public void getOffTheRecord(String uniqueBuddyId, Conversation conversation) {
		GetOffTheRecord trans = new GetOffTheRecord(uniqueBuddyId, new GetOffTheRecord.Listener() {
			public void onCompleted(boolean completed) {
				conversation.setOffTheRecord(completed);
			}
		});
		trans.execute();
	}

	public void setOffTheRecord(String uniqueBuddyId, boolean tf, Conversation conversation) {
		SetOffTheRecord trans = new SetOffTheRecord(uniqueBuddyId, tf, new SetOffTheRecord.Listener() {
			public void onCompleted(boolean completed) {
				conversation.setOffTheRecord(completed);
				Toast.makeText(Globals.sContext, "Off the record=" + conversation.getOffTheRecord(), Toast.LENGTH_SHORT).show();
			}
		});
		trans.execute();
	}

	/**
	 * Both ids must be present; the timestamps are epoch seconds.
	 */
	public void updateConversation(String sender, String aimId, int activeTimeStamp, int focusTimeStamp) {
		if (!StringUtil.isNullOrEmpty(sender) && !StringUtil.isNullOrEmpty(aimId)) {
			UpdateConversation trans = new UpdateConversation(sender, aimId, activeTimeStamp, focusTimeStamp);
			trans.execute();
		}
	}
	
	/**
	 * Empty targets are skipped, so no MarkRead transaction is sent for them.
	 */
	private void markRead(String target) {
		if (StringUtil.isNullOrEmpty(target)) return;

		MarkRead trans = new MarkRead(target);
		trans.execute();
	}
	
	/**
	 * Convenience method that computes current total unread message count from cached user proxy data. 
	 */
	private int getTotalUnreadCount() {
		// Sums the unread counts of all open conversations' buddies, e.g. 2 and 3 make 5; buddies
		// without a conversation are not counted.
		int totalUnreadIMs = 0;
		for(Conversation c : mConversations) {
			if(c != null) {
				UserProxy user = c.getBuddy();
				if(user != null) totalUnreadIMs += user.getUnreadIMs();				
			}
		}
		return totalUnreadIMs;
	}
	
	/**
	 * Helper method to avoid redundant code in updateContinuousConversations() 
	 */
	private void createNewContinuousConversationHelper(Conversation newConversation, UserProxy userProxy, ConversationEvent.Conversation aimServerConversation) {
		// Replaces the conversation's history with the server's last message: history is cleared,
		// the message is stored and the newest row is requeried, and the bubbles are rebuilt.
		// Nothing happens when the server sent no such message.
		IMServIM lastIMfromServerEvent = aimServerConversation.miM;
		if (lastIMfromServerEvent != null) {
			newConversation.clearHistory(); // Previous history from local store and transient lastMsgSent no longer valid
			addLatestMessageToConversation(newConversation, aimServerConversation.miM);
			
			if(Globals.tracing()) Log.i("aim", "ConversationManager#createNewContinuousConversationHelper() calling updateConversationBubbles()");
			newConversation.updateConversationBubbles();
		}
	}
	
	/**
	 * Applies each queued ConversationEvent by operation: "add" creates missing conversations,
	 * "delete" closes them locally, "list" makes the local list match the server's and rebuilds
	 * mContinuousClientList, and "update" refreshes unread counts or creates missing
	 * conversations. Conversations are keyed by their imserv id when present, otherwise their
	 * aimId. The queue is cleared afterwards.
	 */
	private void updateContinuousConversations() {
		if (mContinuousClientEvents != null && mContinuousClientEvents.size() > 0) {			
			if(Globals.tracing()) Log.d("aim", "ConversationManager#updateContinuousConversations() with " + mContinuousClientEvents.size() + " events.");
			Iterator<ConversationEvent.Conversation> iterator;
			String sid;						
			for (ConversationEvent event : mContinuousClientEvents) {
				String operation = event.getOperation();
								
				// ---------------------------------------   ADD OPERATION   -----------------------------------------
				if (StringUtil.equalsIgnoreCase(operation, "add")) {
					// --- we get a new conversation IM.  We add it to our conversations since 
					// --- we're very likely to create it anyways if we don't have a copy of it yet
					UserProxy userProxy;
					// Conversations already open are left alone; new ones take their preview text
					// and date from the server's last IM.
					iterator = event.getIterator();
					while (iterator != null && iterator.hasNext()) {
						ConversationEvent.Conversation c = iterator.next();
						if (c != null) {
							String uid = StringUtil.isNullOrEmpty(c.imserv) ? c.aimId : c.imserv;												
							Conversation newConversation;
	
							if(getConversation(uid) == null) {
								userProxy = mBuddyListManager.getUser(StringUtil.isNullOrEmpty(c.imserv) ? c.aimId : c.imserv);
								if(userProxy == null) userProxy = new UserProxy(StringUtil.isNullOrEmpty(c.imserv) ? c.aimId : c.imserv, c.displayId);
								
								newConversation = new Conversation(userProxy);
								if(c.lastIM != null) {
									newConversation.setLastMsgSent(c.lastIM.message);
									newConversation.setLastMessageDate(c.lastIM.timestamp);
								}
								
								if (c.miM != null) { // we have a last MIM message from the server
									createNewContinuousConversationHelper(newConversation, userProxy, c);
								}
								
								synchronized (mConversations) {
									mConversations.add(newConversation);
								}
							}
						}
					}
					TabHostActivity taba = TabHostActivity.get();
					if (taba != null)
						taba.notifyChatTabDataSetChanged();
				}
				// -------------------------------------------   DELETE OPERATION
				else if (StringUtil.equalsIgnoreCase(operation, "delete")) {
					// Closing with onHost false only removes local state, since the change came
					// from the server.
					iterator = event.getIterator();
					while (iterator != null && iterator.hasNext()) {
						ConversationEvent.Conversation c = iterator.next();
						if (c != null) {
							if (!StringUtil.isNullOrEmpty(c.imserv)) {
								closeConversation(c.imserv, false);
							} else if (!StringUtil.isNullOrEmpty(c.aimId)) {
								closeConversation(c.aimId, false);								
							}				
						}
					}
					TabHostActivity taba = TabHostActivity.get();
					if (taba != null)
						taba.notifyChatTabDataSetChanged();
				}				
				// -------------------------------------------   LIST OPERATION   
				else if (StringUtil.equalsIgnoreCase(operation, "list")) {					
					// A fresh server list replaces the previous one.
					if(Globals.tracing()) Log.i("aim", "ConversationManager#updateContinuousConversations() Starting with " + mConversations.size() + " conversations in list!");
					mContinuousClientList = new Vector<Conversation>();
					// --- list of the conversations that we have from the conversation server
					iterator = event.getIterator();
					List<String> uniqueIdList = new ArrayList<String>();
					while (iterator != null && iterator.hasNext()) {
						ConversationEvent.Conversation c = iterator.next();
						if (c != null) { 
							sid = StringUtil.isNullOrEmpty(c.imserv) ? c.aimId : c.imserv;					
							if(Globals.tracing()) Log.i("aim", "ConversationManager#updateContinuousConversations() add to uniqueIdList: " + sid);
							uniqueIdList.add(sid);
						}
					}
					
					if (uniqueIdList != null && uniqueIdList.size() > 0 && (mConversations != null || mConversations.size() > 0)) {
						try {
							// --- check our existing conversations to see if we're still part of the conversations that we got from the conversation server				
							for(int i = mConversations.size() - 1; i >= 0; i--) {
								Conversation conv = mConversations.get(i);
								if(conv != null && conv.getBuddy() != null) {
									String uid = conv.getBuddy().getUniqueId();						
									if(!uniqueIdList.contains(uid)) {
										if(Globals.tracing()) Log.w("aim", "ConversationManager#updateContinuousConversations() removing from mConversations: " + uid);
										mConversations.remove(i);						
									}
								}
							} // for
						} catch(ConcurrentModificationException ex) {
							Log.e("aim", "ConversationManager#updateContinuousConversations() ConcurrentModificationException: removing closed conversations");
							Toast.makeText(Globals.sContext, "ConcurrentModificationException removing closed conversations!", Toast.LENGTH_LONG).show();
						}
					}
					
					// A server list with no conversations means loading is finished now.
					if (event.getConversationCount() == 0) {
						mShowLoadingSpinner = false;
						mEventManager.dispatchEventOnUiThread(new ConversationsLoadedEvent());
					} else {
						iterator = event.getIterator();
						while (iterator != null && iterator.hasNext()) {
							ConversationEvent.Conversation c = iterator.next();
							if (c != null) {
								// --- we may not have a buddy for this conversation, e.g. when they are offline
								// --- when we restart, so we have to create a new userproxy for them
								String uid = StringUtil.isNullOrEmpty(c.imserv) ? c.aimId : c.imserv;						
								// Conversations with unknown buddies get a proxy built from the id
								// and registered as unknown.
								UserProxy userProxy = mBuddyListManager.getUser(uid);
								if (userProxy == null) {																								
									userProxy = new UserProxy(uid);
									userProxy.setUnknown(true);
									mBuddyListManager.addUnknownBuddy(userProxy);
								}
																			
								if(!StringUtil.isNullOrEmpty(c.displayId) && StringUtil.isNullOrEmpty(userProxy.getUser().getDisplayId())) {	
									userProxy.getUser().setDisplayId(c.displayId);
								}
	
								// Update user unread IM counts from the server
								userProxy.setUnreadIMs(c.unreadCount);
								
								Conversation newConversation = getConversation(userProxy.getUser().getUniqueId());
								if(Globals.tracing()) Log.d("aim", "ConversationManager#updateContinuousConversations() newConversation " + (newConversation == null ? "IS NULL!" : " is not null.") + "  userProxy.getUser().getUniqueId(): " + userProxy.getUser().getUniqueId());
								
								// create the conversation if it does not exist and the server sent a last message
								if(newConversation == null && (c.lastIM != null || c.miM != null)) {
									newConversation = new Conversation(userProxy);

									// --- if the im is from us, then set that information accordingly
									ConversationBubble cb = null;
									// The first bubble is built from the server's message when it
									// sent one, otherwise from its last-IM summary with source 2
									// and the conversation id as sender.
									if(c.miM != null) {
										cb = new ConversationBubble(newConversation, "", userProxy.getLabel(), c.miM.getSource(), c.miM.getSender(),
												c.miM.getDate(), c.miM.getMsgID(), c.miM.getMetaData(), c.miM.getMetaDataType(),false);
										cb.append(c.miM.getMessage(), c.miM.getMetaData(), c.miM.getMetaDataType());
									}
									else {
										cb = new ConversationBubble(newConversation, "", userProxy.getLabel(), 
											(byte) 2, StringUtil.isNullOrEmpty(c.imserv) ? c.aimId
											: c.imserv, c.lastIM.timestamp, c.lastIM.msgId, c.lastIM.metadata,
											c.lastIM.metadataType,false);
										cb.append(c.lastIM.message, c.lastIM.metadata, c.lastIM.metadataType);
									}
											
									createNewContinuousConversationHelper(newConversation, userProxy, c);
									
									// The summary bubble is used only when the helper produced no
									// bubble.
									if (newConversation.getLastBubble() == null && cb != null) {										
										newConversation.addBubble(cb);
										newConversation.lastBubble = cb;
										if(Globals.tracing()) Log.d("aim", "ConversationManager#updateContinuousConversations() calling updateConversationBubbles()");
										newConversation.updateConversationBubbles();
									}
									
									synchronized (mConversations) {
										mConversations.add(newConversation);
									}
								} else {
									if(Globals.tracing()) Log.d("aim", "ConversationManager#updateContinuousConversations() calling addLatestMessageToConversation()");
									// Existing conversations just take the server's latest
									// message. When neither a conversation nor a server message
									// exists, newConversation is null, the helper does nothing and
									// a null entry is added to the server list.
									addLatestMessageToConversation(newConversation, c.miM);
								}
								
								mContinuousClientList.add(newConversation);
							} 
						}
					}
										
					// Observers are updated once per list operation, after all changes.
					updateObservers();
				} // "list" operation
				
				// = = = = = = = = = = = = = = = = = = = = = UPDATE OPERATION = = = = = = = = = = = = = = = = = = = = = = 
				else if (StringUtil.equalsIgnoreCase(operation, "update")) {
					// Tracks whether any conversation was added, so the chat tab is refreshed only
					// when needed.
					boolean isConversationListEdited = false;
					iterator = event.getIterator();
					while (iterator != null && iterator.hasNext()) {
						ConversationEvent.Conversation c = iterator.next();
						if (c != null) {
							sid = c.imserv;
							if(StringUtil.isNullOrEmpty(sid)) sid = c.aimId;
							if(!StringUtil.isNullOrEmpty(sid)) {
								Conversation oldConv = getConversation(sid);
								if(oldConv != null) {
									UserProxy userProxy = mBuddyListManager.getUser(sid);
									// Unread counts change only for conversations whose buddy is
									// on the buddy list; the new total goes to the notification
									// manager and an UnreadEvent.
									if(userProxy != null) {
										userProxy.setUnreadIMs(c.unreadCount);
	
										int totalUnreadIMs = getTotalUnreadCount();
										
										mAimNotificationManager.imCountUpdated(totalUnreadIMs, oldConv);
	
										UnreadEvent unreadEvent = new UnreadEvent("unreadIMsChange", totalUnreadIMs);
										mEventManager.dispatchEvent(unreadEvent);
									}
								} else {
									isConversationListEdited = true;
									UserProxy userProxy = mBuddyListManager.getUser(StringUtil.isNullOrEmpty(c.imserv) ? c.aimId : c.imserv);
									if(userProxy == null) userProxy = new UserProxy(StringUtil.isNullOrEmpty(c.imserv) ? c.aimId : c.imserv);
									Conversation newConversation = new Conversation(userProxy);
									if(c.lastIM != null) {
										newConversation.setLastMsgSent(c.lastIM.message);
										newConversation.setLastMessageDate(c.lastIM.timestamp);
									}
									synchronized (mConversations) {
										mConversations.add(newConversation);
									}
								}
							}
						}
					}
					if(isConversationListEdited) {
						TabHostActivity taba = TabHostActivity.get();
						if (taba != null) {
							taba.notifyChatTabDataSetChanged();
						}
					}
				} //else if operation == update
			} 
			mContinuousClientEvents.clear();
		} else {
			if(Globals.tracing()) Log.w("aim", "ConversationManager#updateContinuousConversations() " + (mContinuousClientEvents == null ? "NULL!" : "NO EVENTS!"));
		}
	}//updateContinuousConversations

	public void uploadPhotosToFSS(ArrayList<Uri> photoUrisToUpload, UploadPhotosToFSS.UploadPhotosCompleteListener listener) {
		UploadPhotosToFSS uploadPhotosToFSS = new UploadPhotosToFSS(photoUrisToUpload, listener);
		uploadPhotosToFSS.execute();
	}

	/**
	 * Reports the conversation to the server as both active and focused at the current epoch
	 * second.
	 */
	public void setConversationAsActiveAndFocusOnHost(Conversation conversation) {
		if(mSession.getUser() != null && conversation.getBuddy() != null) {
			int timestamp = (int)(System.currentTimeMillis() / 1000);
			updateConversation(mSession.getUser().getAimId(), conversation.getBuddy().getAimId(), timestamp, timestamp);
		}
		return;
	}

	/**
	 * Notify observers on UI that there has been a change.
	 */
	public void updateObservers() {	
		if(Globals.tracing()) Log.d("aim", "ConversationManager.updateObservers():");
		// Observable.notifyObservers does nothing unless setChanged has been called first.
		setChanged();
		
		super.notifyObservers();
	}
	
	/**
	 * IMServ conversations are never off the record; otherwise the global preference value 1 or
	 * either flag on the buddy's User makes them so.
	 */
	public boolean isConversationOffTheRecord(UserProxy buddy) {
		int globalOTR = mSession.getPreferenceManager().getPreference("globalOTR");
		
		if (buddy.isIMServ()) {
			return false;
		} else if (globalOTR == 1 || buddy.getUser().isGlobalOffTheRecord() || buddy.getUser().isOffTheRecord()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Marks every open conversation idle; the list is iterated without its lock.
	 */
	public void setAllConversationsIdle() {
		Iterator<Conversation> it = mConversations.iterator();
		while (it.hasNext()) {
			Conversation conv = it.next();
			conv.setIdle(true);
		}
	}
	
	/**
	 * Logs each conversation's history size and their total, only when tracing is on.
	 */
	public void logStats() {
		if(Globals.tracing()) {
			int totalCount = 0;
			Iterator<Conversation> it = mConversations.iterator();
			while (it.hasNext()) {
				Conversation conv = it.next();
				Log.d(TAG, "conversation size - " + conv.getBuddy().getLabel() + ": " + conv.getIMservIMHistory().size());
				totalCount += conv.getIMservIMHistory().size();
			}
			Log.d(TAG, "*** total open conversations: " + mConversations.size() + ", total im count: " + totalCount);
		}
	}

	/**
	 * Takes an IMServIM that represents the latest IM in a conversation and adds it into the conversation's history.
	 * 
	 * @param oldConv - conversation in the model that the latest message needs to be added to
	 * @param immsg - the IMServIM version of the latest message
	 */
	private void addLatestMessageToConversation(Conversation oldConv, IMServIM immsg) {
		// Stores the message and then requeries only the newest stored row with "date DESC LIMIT
		// 1", instead of reloading the whole history. A null message skips the write, but the
		// requery still runs; a null conversation or buddy skips both.
		if(oldConv != null && oldConv.getBuddy() != null) {
			if(immsg != null) {
				addMessageToDatabase(oldConv.getBuddy().getUniqueId(), oldConv, immsg);
			}
			if(Globals.tracing()) Log.d("aim", "ConversationManager#addLatestMessageToConversation() calling restoreConversation()");
			restoreConversation(oldConv, "date DESC LIMIT 1");
		}
	}
} //ConversationManager
