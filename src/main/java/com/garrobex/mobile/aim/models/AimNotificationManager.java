/*
 * Keeps the content of the one message notification in fields, so every later post is rebuilt from
 * the same state by postMessageNotification(): a new message, a changed unread count or a finished
 * photo download. imReceived() fills those fields and posts with an alert. imCountUpdated() and
 * the image callback repost silently, and cancelMessageNotification() clears the shown flag that
 * controls those reposts. A session event listener, registered in the constructor and removed in
 * cleanup(), drives the separate ongoing notification through setSessionStateNotification(). The
 * launcher badge follows the latest unread total.
 */
package com.garrobex.mobile.aim.models;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.IM;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.transactions.service.FetchImageForNotification;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.ConversationSinglePhotoDisplayActivity;
import com.garrobex.mobile.aim.ui.ConversationView;
import com.garrobex.mobile.aim.ui.SignInActivityBase;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.models.AimNotificationManagerBase;

import java.text.MessageFormat;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The status-bar side of the session: one notification for new messages (sender, text, unread
 * total, and for a photo the picture with "view" and "save" actions), the ongoing notification
 * that shows the session is signed in, and the launcher badge.
 * <p>
 * A new message alerts with the identity's sound and LED colour and a short vibration, unless the
 * conversation is muted or quiet hours are on; the receiving sound also needs the
 * notifications_receiving_im preference. From Android 8 the alert belongs to the notification
 * channel, so each combination of sound, vibration and LED gets its own message channel.
 * Tapping the message notification brings TabHostActivity forward with request code 10 and the
 * conversation's unique id; TabHostActivity opens the conversation (or the unknown-sender screen)
 * and clears the notifications through resetNotifications().
 */
public class AimNotificationManager extends AimNotificationManagerBase
{
	/**
	 * Fixed ids, so each notify() replaces the earlier notification of the same kind instead of
	 * adding another one.
	 */
	private static final int MESSAGE_NOTIFICATION_ID = 1;
	private static final int SESSION_NOTIFICATION_ID = 2;

	/**
	 * The request codes differ from each other and from the conversation's code. PendingIntents
	 * for the same component compare equal without their extras, so distinct codes keep them from
	 * being merged and overwritten through FLAG_UPDATE_CURRENT.
	 */
	private static final int REQUEST_CODE_SESSION = 0;
	private static final int REQUEST_CODE_VIEW_PHOTO = 11;
	private static final int REQUEST_CODE_SAVE_PHOTO = 12;

	/**
	 * A message channel id is this prefix plus the sound, vibration and LED choice; see
	 * getMessageChannel().
	 */
	private static final String MESSAGE_CHANNEL_PREFIX = "aim_im_";
	private static final String SESSION_CHANNEL_ID = "aim_session";

	private static final int LED_ON_MS = 500;
	private static final int LED_OFF_MS = 2000;

	private final Context mContext;

	/** Content of the message notification on show, kept to update its count. */
	private boolean mMessageNotificationShown;
	private String mTitle;
	private CharSequence mText;
	private String mConversationId;
	private String mPhotoUrl;
	/**
	 * Downloaded photo for mPhotoUrl; it is null until ImageLoader delivers it, and again after a
	 * cancel or a new message.
	 */
	private Bitmap mPhoto;
	private int mUnreadCount;
	/**
	 * Channel of the last post. Silent reposts reuse it, so they do not replace the channel chosen
	 * for the alert.
	 */
	private String mMessageChannelId;

	/**
	 * Keeps the ongoing notification in step with the session state.
	 */
	private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
	{
		@Override
		public boolean onEvent(SessionEvent event)
		{
			if (SessionEvent.STATE_CHANGED.equals(event.getType()))
			{
				setSessionStateNotification();
			}
			return false;
		}
	};

	/**
	 * Needs Globals.getSession() to be set up, as the base class reads it.
	 */
	public AimNotificationManager()
	{
		super();
		mContext = Globals.sContext;
		mEventManager.addEventListener(mSessionEventListener);
	}

	/**
	 * A message arrived for a conversation that is not on screen: shows it with an alert and
	 * puts totalUnread on the launcher badge.
	 */
	public void imReceived(IM im, Conversation conv, int totalUnread)
	{
		UserProxy buddy = conv.getBuddy();
		User sender = im.getSender();
		// A message without a sender falls back to the label of the conversation's buddy.
		String senderLabel = sender != null ? sender.getLabel() : buddy.getLabel();

		// Html.fromHtml strips markup and entities, so the notification shows plain text; a null
		// message becomes empty.
		String text = im.getMessage() != null ? Html.fromHtml(im.getMessage()).toString().trim() : "";
		String photoUrl = IM.getImageUrl(im.getMetaData());
		if (StringUtil.isNullOrEmpty(photoUrl) && hasImageFile(im))
		{
			// An uploaded photo travels as its URL at the end of the text (SendIM).
			String[] words = text.split("[\\s\u00A0]+");
			String last = words[words.length - 1];
			if (last.startsWith("http"))
			{
				photoUrl = last;
				text = text.substring(0, text.length() - last.length()).trim();
			}
		}
		// A photo with no words left shows the attachment label instead of an empty line.
		if (StringUtil.isNullOrEmpty(text) && !StringUtil.isNullOrEmpty(photoUrl))
		{
			text = mContext.getString(R.string.attachment);
		}

		// A group chat is titled by the group; the text says who wrote.
		if (buddy.isIMServ())
		{
			mTitle = buddy.getLabel();
			mText = StringUtil.isNullOrEmpty(senderLabel) ? text : senderLabel + ": " + text;
		}
		else
		{
			mTitle = senderLabel;
			mText = text;
		}
		mConversationId = buddy.getUniqueId();
		mPhotoUrl = photoUrl;
		// Clearing the old bitmap keeps a previous message's photo off this notification until its
		// own photo arrives.
		mPhoto = null;
		mUnreadCount = totalUnread;

		if (Globals.tracing())
		{
			Log.d("aim", "AimNotificationManager#imReceived() from " + senderLabel + ", unread " + totalUnread);
		}

		postMessageNotification(true, MessageFormat.format(mContext.getString(R.string.incoming_im_from), senderLabel),
				conv.isMuteSounds());
		// The badge is set even when the conversation's sounds are muted.
		ShortcutBadger.applyCount(mContext, totalUnread);

		if (!StringUtil.isNullOrEmpty(photoUrl))
		{
			// The photo shows in the message notification if that still belongs to the photo.
			ImageLoader.load(photoUrl, new ImageLoader.Listener()
			{
				@Override
				public void onResult(String url, Bitmap bitmap)
				{
					// The notification must still be shown and still belong to this URL. A late
					// download for an earlier message, or one that finishes after the notification
					// was cleared, changes nothing. The repost passes alert false, so it makes no
					// sound.
					if (bitmap != null && mMessageNotificationShown && url.equals(mPhotoUrl))
					{
						mPhoto = bitmap;
						Globals.sContext.setBitmapToNotification(bitmap);
						postMessageNotification(false, null, true);
					}
				}
			});
		}
	}

	/**
	 * The message's metadata names an image file.
	 */
	private static boolean hasImageFile(IM im)
	{
		// Reads the typed metadata; a null at any level, or a file without a type, means no image.
		IM.MetaData meta = IM.getMetaData(im.getMetaData(), im.getMetaDataType());
		if (meta != null && meta.files != null)
		{
			for (IM.FileMetaData file : meta.files)
			{
				if (file != null && file.fileType != null && file.fileType.startsWith("image/"))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The unread total changed (messages read here or elsewhere): updates the count of the
	 * message notification without an alert, or removes it when nothing is unread.
	 */
	public void imCountUpdated(int totalUnread, Conversation conv)
	{
		mUnreadCount = totalUnread;
		ShortcutBadger.applyCount(mContext, totalUnread);

		// Zero or less removes the notification. Otherwise it is reposted only while
		// mMessageNotificationShown is set, so after cancelMessageNotification() a count change
		// posts nothing.
		if (totalUnread <= 0)
		{
			cancelMessageNotification();
		}
		else if (mMessageNotificationShown)
		{
			postMessageNotification(false, null, true);
		}
	}

	/**
	 * Removes the message notification; the ongoing session notification and the badge stay.
	 */
	public void resetNotifications()
	{
		cancelMessageNotification();
	}

	/**
	 * Shows the ongoing notification while signed on and Globals.sShowSessionNotification is set,
	 * removes it otherwise.
	 */
	public void setSessionStateNotification()
	{
		if (!Globals.sShowSessionNotification || !mSession.isSignedOn())
		{
			mNotificationManager.cancel(SESSION_NOTIFICATION_ID);
			return;
		}

		String state = mSession.getSessionState();
		String text;
		// While disconnected or reconnecting the text says so; otherwise it shows the signed-on
		// user's label, or no text when there is no user.
		if ("disconnected".equals(state) || "reconnecting".equals(state))
		{
			text = mContext.getString(R.string.aim_not_connected);
		}
		else
		{
			User user = mSession.getUser();
			text = user != null ? user.getLabel() : null;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(SESSION_CHANNEL_ID,
					mContext.getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			mNotificationManager.createNotificationChannel(channel);
		}

		Intent intent = new Intent(mContext, TabHostActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running TabHostActivity instead of stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, SESSION_CHANNEL_ID)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.setShowWhen(false)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setContentIntent(PendingIntent.getActivity(mContext, REQUEST_CODE_SESSION, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT)));
		mNotificationManager.notify(SESSION_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Session end: removes every notification and the badge and stops listening.
	 */
	@Override
	public void cleanup()
	{
		super.cleanup();
		// Removing the listener stops session events arriving after cleanup from posting the
		// ongoing notification again.
		mEventManager.removeEventListener(mSessionEventListener);
		cancelMessageNotification();
		mNotificationManager.cancel(SESSION_NOTIFICATION_ID);
		ShortcutBadger.removeCount(mContext);
	}

	private void cancelMessageNotification()
	{
		mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
		// Clearing the flag stops imCountUpdated() and a pending photo download from posting the
		// notification again.
		mMessageNotificationShown = false;
		mPhoto = null;
		// Also drops the bitmap kept on the application object for the save action.
		Globals.sContext.setBitmapToNotification(null);
	}

	/**
	 * Posts the message notification from the kept content.
	 * 
	 * @param alert whether this post may sound, vibrate and flash
	 * @param ticker status-bar ticker text, or null
	 * @param muted the conversation's sounds are muted
	 */
	private void postMessageNotification(boolean alert, String ticker, boolean muted)
	{
		// Sound and vibration only when the conversation is not muted and quiet hours are off; the
		// LED is silent and stays.
		boolean loud = alert && !muted && !isQuietHours();
		// With no current identity there is no sound and no LED; vibration still follows the loud
		// rule.
		IdentityPreference identity = mSession.getIdentityManager().getCurrentIdentity();

		Uri sound = null;
		if (loud && identity != null && identity.isSoundEnabled() && isReceivingSoundOn())
		{
			int soundId = identity.getSoundResourceID();
			// A sound id of 0 means there is no sound resource, so the notification stays silent.
			if (soundId != 0)
			{
				// The android.resource URI names the raw resource by package and numeric id.
				sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName() + "/" + soundId);
			}
		}
		long[] vibrate = loud ? new long[] { 0, ConversationManager.VIB_DURATION } : null;
		boolean led = identity != null && identity.isLEDNotificationEnabled();
		int ledColor = led ? identity.getLEDNotificationColorRGB() : 0;

		// An alert picks or creates the channel for this exact alert. A silent repost keeps the
		// last channel, and if there is none yet it falls back to the silent channel.
		String channelId = alert ? getMessageChannel(sound, identity, vibrate != null, led, ledColor) : mMessageChannelId;
		if (channelId == null)
		{
			channelId = getMessageChannel(null, null, false, false, 0);
		}

		// Silent reposts set only-alert-once, so updating the count or adding the photo does not
		// sound, vibrate or flash again.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(mTitle)
				.setContentText(mText)
				.setNumber(mUnreadCount)
				.setAutoCancel(true)
				.setOnlyAlertOnce(!alert)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(getConversationIntent());

		// A single unread message gets no sub-text; two or more show the count, so 3 gives the
		// notification_unread_count text filled with 3.
		if (mUnreadCount > 1)
		{
			builder.setSubText(MessageFormat.format(mContext.getString(R.string.notification_unread_count), mUnreadCount));
		}
		if (ticker != null)
		{
			builder.setTicker(ticker);
		}
		if (sound != null)
		{
			builder.setSound(sound);
		}
		if (vibrate != null)
		{
			builder.setVibrate(vibrate);
		}
		if (led)
		{
			builder.setLights(ledColor, LED_ON_MS, LED_OFF_MS);
		}

		// With a photo the notification expands to the picture and offers view and save actions;
		// without one it expands to the full text.
		if (mPhoto != null)
		{
			builder.setLargeIcon(mPhoto);
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(mPhoto).setSummaryText(mText));
			builder.addAction(0, mContext.getString(R.string.notification_view_photo), getViewPhotoIntent());
			builder.addAction(0, mContext.getString(R.string.dialog_save_image), getSavePhotoIntent());
		}
		else
		{
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mText));
		}

		mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
		mMessageNotificationShown = true;
	}

	/**
	 * From Android 8 the channel carries the alert: returns the message channel for this sound,
	 * vibration and LED, created on first use; the message channel used before is deleted.
	 */
	private String getMessageChannel(Uri sound, IdentityPreference identity, boolean vibrate, boolean led, int ledColor)
	{
		// Example: sound on, vibration on and LED colour 0xFF00FF00 give the prefix, then
		// identity.getSound(), then "_vibrate" and "_ledff00ff00". A null sound puts "silent" in
		// place of the sound name. sound is only non-null when an identity was found, so identity
		// is present whenever getSound() is called.
		String id = MESSAGE_CHANNEL_PREFIX + (sound != null ? identity.getSound() : "silent") + (vibrate ? "_vibrate" : "")
				+ (led ? "_led" + Integer.toHexString(ledColor) : "");

		// A new combination deletes the previous channel and creates the new one, because the app
		// cannot change a created channel's sound, vibration or lights afterwards. Below Android 8
		// only the id is remembered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !id.equals(mMessageChannelId))
		{
			if (mMessageChannelId != null)
			{
				mNotificationManager.deleteNotificationChannel(mMessageChannelId);
			}
			NotificationChannel channel = new NotificationChannel(id, mContext.getString(R.string.notification_channel_messages),
					NotificationManager.IMPORTANCE_HIGH);
			// The audio attributes mark the sound as a notification sound; with no sound both
			// arguments are null, which makes the channel silent.
			channel.setSound(sound, sound == null ? null
					: new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			channel.enableVibration(vibrate);
			if (vibrate)
			{
				channel.setVibrationPattern(new long[] { 0, ConversationManager.VIB_DURATION });
			}
			channel.enableLights(led);
			if (led)
			{
				channel.setLightColor(ledColor);
			}
			mNotificationManager.createNotificationChannel(channel);
		}
		mMessageChannelId = id;
		return id;
	}

	/**
	 * The user's "notifications_receiving_im" preference, on by default.
	 */
	private boolean isReceivingSoundOn()
	{
		// No per-user preferences before the session has started: the default applies.
		SharedPreferences prefs = mSession.getPreferenceManager().getSharedPreferences();
		return prefs == null || prefs.getBoolean(AIMPreferenceManager.SOUNDS_RECEIVING_IM, AIMPreferenceManager.SOUNDS_RECEIVING_IM_DEF);
	}

	/**
	 * Quiet hours are on ("quiet_hr") and now lies between "quiet_hr_from" and "quiet_hr_to"
	 * (stored as "H:m"; a span past midnight wraps).
	 */
	private boolean isQuietHours()
	{
		AIMPreferenceManager preferenceManager = mSession.getPreferenceManager();
		if (!preferenceManager.getQuietHoursPreference("quiet_hr"))
		{
			return false;
		}
		int from = toMinuteOfDay(preferenceManager.getQuietHoursFrom("quiet_hr_from"));
		int to = toMinuteOfDay(preferenceManager.getQuietHoursTo("quiet_hr_to"));
		// An unset time, or equal start and end times, means quiet hours never apply.
		if (from < 0 || to < 0 || from == to)
		{
			return false;
		}
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Example: from 22:0 (1320) to 7:30 (450) wraps past midnight, so 23:15 (1395) is quiet
		// and 12:0 (720) is not. A span such as 13:0 to 14:0 is checked directly, with the end
		// excluded.
		return from < to ? (minute >= from && minute < to) : (minute >= from || minute < to);
	}

	/**
	 * "21:5" (SettingsActivity's format) gives 21 * 60 + 5; a time never set gives -1.
	 */
	private static int toMinuteOfDay(String time)
	{
		if (StringUtil.isNullOrEmpty(time))
		{
			return -1;
		}
		String[] parts = time.split(":");
		// Each part is parsed as a whole number, so "7:30" gives 450.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/**
	 * Brings TabHostActivity forward (onNewIntent when it runs) with the extras its
	 * checkIfNotificationIntent reads.
	 */
	private PendingIntent getConversationIntent()
	{
		Intent intent = new Intent(mContext, TabHostActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("requestCode", SignInActivityBase.REQUEST_CODE_LOAD_FROM_NOTIFICATION_TRAY);
		intent.putExtra(ConversationActivity.EXTRA_CONVERSATION_UNIQUE_ID, mConversationId);
		// FLAG_UPDATE_CURRENT rewrites the extras of the existing PendingIntent, so the tap opens
		// the conversation of the latest message.
		return PendingIntent.getActivity(mContext, SignInActivityBase.REQUEST_CODE_LOAD_FROM_NOTIFICATION_TRAY, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private PendingIntent getViewPhotoIntent()
	{
		Intent intent = new Intent(mContext, ConversationSinglePhotoDisplayActivity.class);
		// The view screen gets the remote URL, not the bitmap, together with the notification id.
		intent.putExtra(ConversationView.PHOTO_URLS_EXTRA_NAME, mPhotoUrl);
		intent.putExtra(ConversationView.PHOTO_SOURCE, ConversationView.REMOTE_IMAGE_KEY_TYPE);
		intent.putExtra("notificationId", MESSAGE_NOTIFICATION_ID);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(mContext, REQUEST_CODE_VIEW_PHOTO, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * FetchImageForNotification saves MainApplication's notification bitmap as fileName.jpg.
	 */
	private PendingIntent getSavePhotoIntent()
	{
		String fileName = Uri.parse(mPhotoUrl).getLastPathSegment();
		// The extension is cut at the last dot only when that dot is not the first char:
		// "beach.photo.jpg" becomes "beach.photo", while ".jpg" stays as it is.
		if (fileName != null && fileName.lastIndexOf('.') > 0)
		{
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}
		if (StringUtil.isNullOrEmpty(fileName))
		{
			// When there is no usable segment, the URL's hash in hex is used, so the same URL
			// always gives the same name.
			fileName = Integer.toHexString(mPhotoUrl.hashCode());
		}

		Intent intent = new Intent(mContext, FetchImageForNotification.class);
		intent.putExtra("isBitmap", true);
		intent.putExtra("fileName", fileName);
		return PendingIntent.getService(mContext, REQUEST_CODE_SAVE_PHOTO, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * These PendingIntents are never filled in by their sender, so they are immutable (required
	 * from Android 12).
	 */
	private static int immutable(int flags)
	{
		// FLAG_IMMUTABLE exists from API 23, hence the check against M.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}
}
