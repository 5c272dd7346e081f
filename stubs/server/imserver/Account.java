/*
 * Part of the stand-in server for local runs and tests (see ImServer), not part of the app: one account
 * held in memory.
 */
package imserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Sign-in data, profile, presence choice, buddy list, privacy, preferences, the server-side
 * conversation list and the account's own copy of its chat log.
 */
final class Account
{
	/**
	 * The id that other state uses for this account: buddy lists, permit and block sets, group
	 * chat members and conversation keys all hold mAimId values.
	 */
	final String mAimId;
	final String mDisplayId;
	final long mMemberSince = ImServer.now();
	/**
	 * Compared with String.equals at sign-in, so case matters.
	 */
	String mPassword;
	String mFriendly;
	String mFirstName = "";
	String mLastName = "";
	/** Security question id and answer, as registration stored them (null: none). */
	String mAsqId;
	String mAsqAnswer;
	/**
	 * Any value other than "none" hides the first and last name from other accounts in
	 * memberDir/get; memberDir/update stores any string here unchecked.
	 */
	String mHideLevel = "none";
	/** online, away or invisible: what the user chose; others see it only while a session is open. */
	String mState = "online";
	String mStatusMsg = "";
	String mAwayMsg = "";
	String mBuddyIcon = "";
	/**
	 * Set by aim/completeFTUX and reported to every later session start as
	 * tutorialSeenByOtherClient.
	 */
	boolean mFtuxDone;
	/**
	 * Chooses the rule that blocks applies; permitAll, denySome and any unlisted mode all fall to
	 * its default branch and consult mBlocks.
	 */
	String mPdMode = "permitAll";
	final Set<String> mBlocks = new LinkedHashSet<>();
	final Set<String> mAllows = new LinkedHashSet<>();
	/**
	 * Filled and emptied by preference/setPermitDeny and reported back, but blocks never consults
	 * it.
	 */
	final Set<String> mIgnores = new LinkedHashSet<>();
	/** Conversations (aimId or group chat id) set off the record. */
	final Set<String> mOtr = new HashSet<>();
	/**
	 * Values are 0 or 1, since preference/set refuses others; offTheRecord and sendIm unbox
	 * globalOTR and acceptOffLineIM directly, so the keys the constructor seeds must stay present.
	 */
	final Map<String, Integer> mPrefs = new LinkedHashMap<>();
	/** Buddy list: group name to buddy aimIds, in order. */
	final Map<String, List<String>> mGroups = new LinkedHashMap<>();
	/** Per buddy: friendly, smsNumber, note... as set by buddylist/setBuddyAttribute. */
	final Map<String, Map<String, String>> mBuddyAttrs = new HashMap<>();
	/** Server-side conversation list, by aimId or group chat id, in the shape the conversation event carries. */
	final Map<String, JSONObject> mConvs = new LinkedHashMap<>();
	/** Chat log: per conversation the messages {sender, date, message, msgId, metaData, metaDataType}. */
	final Map<String, List<JSONObject>> mLog = new HashMap<>();
	/** IMs sent with offlineIM=true while signed off, handed over at the next session start. */
	final List<JSONObject> mOfflineIms = new ArrayList<>();
	/** Per connected service (facebook, google): hidePromo, autoLogin, hidePromoTimestamp, connected. */
	final Map<String, Map<String, Integer>> mServices = new HashMap<>();
	/**
	 * Open sessions of this account; a non-empty list is what makes it online, and what lets
	 * others see it through stateFor.
	 */
	final List<ImSession> mSessions = new ArrayList<>();

	Account(String aimId, String displayId)
	{
		mAimId = aimId;
		mDisplayId = displayId;
		mPrefs.put("acceptOffLineIM", 1);
		mPrefs.put("showGroups", 0);
		mPrefs.put("showOfflineGrp", 1);
		mPrefs.put("globalOTR", 0);
		// Every account starts with one empty group named Buddies.
		mGroups.put("Buddies", new ArrayList<String>());
	}

	boolean online()
	{
		return !mSessions.isEmpty();
	}

	boolean hasBuddy(String aimId)
	{
		for (List<String> buddies : mGroups.values())
			if (buddies.contains(aimId))
				return true;
		return false;
	}

	void addBuddy(String aimId, String group)
	{
		// A missing group is created at the end of the order; duplicates are checked in this group
		// alone, so the same aimId may also sit in another group.
		List<String> buddies = mGroups.computeIfAbsent(group, g -> new ArrayList<String>());
		if (!buddies.contains(aimId))
			buddies.add(aimId);
	}

	/** Whether this account's privacy settings keep aimId from seeing it and from reaching it. */
	boolean blocks(String aimId)
	{
		// Example: with permitSome and mAllows holding bob, blocks("bob") is false and
		// blocks("carol") is true; under permitOnList the buddy list takes the place of mAllows.
		switch (mPdMode)
		{
			case "denyAll":
				return true;
			case "permitSome":
				return !mAllows.contains(aimId);
			case "permitOnList":
				return !hasBuddy(aimId);
			default:
				return mBlocks.contains(aimId);
		}
	}

	/** Whether messages of conversation id are kept out of this account's chat log. */
	boolean offTheRecord(String id)
	{
		// Either the per-conversation flag or the global preference is enough; with globalOTR at 1
		// no conversation is logged.
		return mOtr.contains(id) || mPrefs.get("globalOTR") == 1;
	}

	/** The name this account shows for buddy: its own nickname for it, else the buddy's friendly name. */
	String nick(Account buddy)
	{
		Map<String, String> attrs = mBuddyAttrs.get(buddy.mAimId);
		String friendly = attrs != null ? attrs.get("friendly") : null;
		// An empty nickname counts as none, so setting friendly to "" falls back to the buddy's
		// own friendly name.
		return friendly != null && !friendly.isEmpty() ? friendly : buddy.mFriendly;
	}

	/** The presence viewer sees: offline while signed off, invisible, or keeping viewer out. */
	String stateFor(Account viewer)
	{
		// && binds before ||: with no session the account is offline to everyone; otherwise it is
		// offline to others, never to itself, when it blocks them or is invisible.
		if (mSessions.isEmpty() || viewer != this && (blocks(viewer.mAimId) || mState.equals("invisible")))
			return "offline";
		return mState;
	}

	/** This account as a User object seen by viewer; seen by itself it is the myInfo object. */
	JSONObject userFor(Account viewer)
	{
		String state = stateFor(viewer);
		boolean self = viewer == this;
		// The status message is withheld from viewers who see this account offline; the away
		// message is sent only while the state the viewer sees is away.
		boolean shown = self || !state.equals("offline");
		// friendly is the viewer's own nickname for this account unless the viewer is the account
		// itself; names and gOTR go to the account itself alone, and offTheRecord reflects the
		// viewer's flag for this account.
		return ImServer.obj("aimId", mAimId, "displayId", mDisplayId, "friendly", self ? mFriendly : viewer.nick(this),
			"state", state, "userType", "aim", "memberSince", mMemberSince,
			"statusMsg", shown && !mStatusMsg.isEmpty() ? mStatusMsg : null,
			"awayMsg", state.equals("away") ? mAwayMsg : null,
			"buddyIcon", mBuddyIcon.isEmpty() ? null : mBuddyIcon,
			"firstName", self ? mFirstName : null, "lastName", self ? mLastName : null,
			"gOTR", self ? mPrefs.get("globalOTR") : null,
			"offTheRecord", !self && viewer.mOtr.contains(mAimId) ? 1 : null);
	}

	List<JSONObject> log(String id)
	{
		// Creates and stores an empty list on first read, so reading the log of any conversation
		// adds an entry to mLog.
		return mLog.computeIfAbsent(id, k -> new ArrayList<JSONObject>());
	}

	int totalUnread()
	{
		// Conversations without an unreadCount add 0 through optInt.
		int n = 0;
		for (JSONObject c : mConvs.values())
			n += c.optInt("unreadCount");
		return n;
	}
}
