/*
 * Part of the stand-in server for local runs and tests (see ImServer), not part of the app: the calls the
 * app makes, one method per path, each reply computed from the request and the state held in memory.
 */
package imserver;

import static imserver.ImServer.arr;
import static imserver.ImServer.obj;
import static imserver.ImServer.put;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status codes used in the reply envelope (always HTTP 200): 200 OK, 330 with detail 3011 wrong screen
 * name or password, 401 unknown token or aimsid, 403 not allowed, 460 missing parameter, 462 bad
 * parameter, 600 unknown target, 603 blocked by the target, 400 with detail 84 no invitation to join;
 * registration refusals are 400 with the detail the account screens read: 1215 e-mail address, 1045
 * password missing, 1100 password too short, 1202 screen name taken.
 */
final class Calls
{
	/** The registration base, below the sign-in base. */
	private static final String REG = "reg/";
	/** Paths that need no aimsid. */
	private static final Set<String> OPEN = Set.of("auth/clientLogin", "aim/startSession", REG + "createIdentity", REG + "getASQ",
		REG + "createASQ");
	/** The security questions a new account chooses from: id, label. */
	private static final String[][] QUESTIONS = { { "1", "What was the name of your first pet?" },
		{ "2", "In what city were you born?" }, { "3", "What was the name of your first school?" },
		{ "4", "What is your favorite book?" } };
	private static final int MIN_PASSWORD_LENGTH = 6;
	private static final int MIN_ANSWER_LENGTH = 3;
	private static final String[] PREFS = { "acceptOffLineIM", "showGroups", "showOfflineGrp", "globalOTR" };
	private static final String[] PD_MODES = { "permitAll", "permitSome", "permitOnList", "denyAll", "denySome" };

	private final ImServer mSrv;

	Calls(ImServer srv)
	{
		mSrv = srv;
	}

	/** The query and form parameters of a request (repeated keys kept), its body and its session. */
	static final class Req
	{
		private final Map<String, List<String>> mParams = new HashMap<>();
		byte[] mBody;
		ImSession mSession;
		Account mAccount;

		void parse(String query)
		{
			if (query == null)
				return;
			for (String pair : query.split("&"))
			{
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = ImServer.decode(eq < 0 ? pair : pair.substring(0, eq));
				mParams.computeIfAbsent(key, k -> new ArrayList<String>()).add(eq < 0 ? "" : ImServer.decode(pair.substring(eq + 1)));
			}
		}

		String p(String key)
		{
			List<String> values = mParams.get(key);
			return values == null ? null : values.get(0);
		}

		List<String> all(String key)
		{
			return mParams.getOrDefault(key, Collections.<String>emptyList());
		}

		String need(String key) throws Fail
		{
			String value = p(key);
			if (value == null || value.isEmpty())
				throw new Fail(460, "Missing required parameter " + key);
			return value;
		}

		long num(String key, long fallback)
		{
			try
			{
				return Long.parseLong(p(key));
			}
			catch (NumberFormatException e)
			{
				return fallback;
			}
		}

		boolean yes(String key)
		{
			return "1".equals(p(key)) || "true".equalsIgnoreCase(p(key));
		}
	}

	static final class Fail extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int mCode;
		final int mDetail;

		Fail(int code, String text)
		{
			this(code, 0, text);
		}

		Fail(int code, int detail, String text)
		{
			super(text);
			mCode = code;
			mDetail = detail;
		}
	}

	/** The reply envelope {response:{statusCode, statusText[, statusDetailCode][, requestId][, data]}}. */
	JSONObject respond(String path, Req r)
	{
		JSONObject resp = new JSONObject();
		try
		{
			if (!OPEN.contains(path))
			{
				ImSession s = r.p("aimsid") == null ? null : mSrv.mSessions.get(r.p("aimsid"));
				if (s == null || s.mEnded && !path.equals("aim/fetchEvents"))
					throw new Fail(401, "Invalid or ended session");
				r.mSession = s;
				r.mAccount = s.mAccount;
			}
			JSONObject data = call(path, r);
			put(resp, "statusCode", 200);
			put(resp, "statusText", "OK");
			put(resp, "data", data != null ? data : new JSONObject());
		}
		catch (Fail f)
		{
			put(resp, "statusCode", f.mCode);
			put(resp, "statusText", f.getMessage());
			if (f.mDetail != 0)
				put(resp, "statusDetailCode", f.mDetail);
		}
		catch (RuntimeException e)
		{
			put(resp, "statusCode", 500);
			put(resp, "statusText", e.toString());
		}
		if (r.num("r", -1) >= 0)
			put(resp, "requestId", r.num("r", -1));
		return obj("response", resp);
	}

	private JSONObject call(String path, Req r) throws Fail
	{
		Account me = r.mAccount;
		switch (path)
		{
			case "auth/clientLogin":
				return clientLogin(r);
			case "aim/startSession":
				return startSession(r);
			case REG + "createIdentity":
				return createIdentity(r);
			case REG + "getASQ":
				return securityQuestions();
			case REG + "createASQ":
				return createAsq(r);
			case "aim/fetchEvents":
				return mSrv.fetchEvents(r);
			case "aim/endSession":
				mSrv.dropSession(r.mSession);
				return null;
			case "aim/addTempBuddy":
				return addTempBuddy(r);
			case "aim/removeTempBuddy":
				for (String t : r.all("t"))
					r.mSession.mTemp.remove(ImServer.target(t));
				return null;
			case "aim/completeFTUX":
				me.mFtuxDone = true;
				return null;
			case "aim/reportAction":
				r.need("action");
				return null;

			case "buddylist/get":
				return mSrv.buddyList(me, r.yes("includeBuddies"));
			case "buddylist/addBuddy":
				me.addBuddy(account(r.need("buddy")).mAimId, r.need("group"));
				return buddyListChanged(me);
			case "buddylist/removeBuddy":
				return removeBuddy(r);
			case "buddylist/addGroup":
				if (me.mGroups.containsKey(r.need("group")))
					throw new Fail(600, "Group exists");
				me.mGroups.put(r.p("group"), new ArrayList<String>());
				return buddyListChanged(me);
			case "buddylist/removeGroup":
				if (me.mGroups.remove(r.need("group")) == null)
					throw new Fail(600, "No such group");
				return buddyListChanged(me);
			case "buddylist/renameGroup":
				return renameGroup(r);
			case "buddylist/setBuddyAttribute":
				return setBuddyAttribute(r);
			case "buddylist/getOTR":
				return obj("offTheRecord", me.mOtr.contains(ImServer.target(r.need("t"))) ? "1" : "0");
			case "buddylist/setOTR":
				if (r.yes("offTheRecord"))
					me.mOtr.add(ImServer.target(r.need("t")));
				else
					me.mOtr.remove(ImServer.target(r.need("t")));
				// The user's sessions learn the new state from the buddy's presence, which carries it
				if (mSrv.mAccounts.containsKey(ImServer.target(r.p("t"))))
					mSrv.push(me, null, "presence", mSrv.mAccounts.get(ImServer.target(r.p("t"))).userFor(me));
				return null;

			case "presence/get":
				return getPresence(r);
			case "presence/setState":
				return setState(r);
			case "presence/setStatus":
				me.mStatusMsg = r.p("statusMsg") != null ? r.p("statusMsg") : me.mStatusMsg;
				return presenceChanged(r);

			case "preference/get":
				return prefs(me, r);
			case "preference/set":
				return setPrefs(r);
			case "preference/getPermitDeny":
				return obj("pdMode", me.mPdMode, "blocks", arr(me.mBlocks), "allows", arr(me.mAllows), "ignores", arr(me.mIgnores));
			case "preference/setPermitDeny":
				return setPermitDeny(r);

			case "im/sendIM":
				return sendIm(r);
			case "im/setTyping":
				GroupChat typingIn = mSrv.mGroups.get(ImServer.target(r.need("t")));
				if (typingIn != null)
				{
					// in a group chat the other members see the group chat typing
					member(typingIn, me.mAimId);
					for (String id : typingIn.joined())
						if (!id.equals(me.mAimId))
							mSrv.push(mSrv.mAccounts.get(id), null, "typing", obj("aimId", typingIn.mId, "typingStatus", r.need("typingStatus")));
					return null;
				}
				Account to = account(r.need("t"));
				if (to != me && !to.blocks(me.mAimId))
					mSrv.push(to, null, "typing", obj("aimId", me.mAimId, "typingStatus", r.need("typingStatus")));
				return null;
			case "im/reportSPIM":
				r.need("t");
				return null;

			case "conversation/update":
				return openConversation(r);
			case "conversation/close":
				return closeConversation(r);
			case ImServer.CHATLOG + "markRead":
				return markRead(r);
			case ImServer.CHATLOG + "fetchStoredIMs":
				return fetchStoredIms(r);
			case ImServer.CHATLOG + "deleteConversations":
				String id = convId(r.need("t"));
				me.mLog.remove(id);
				if (me.mConvs.containsKey(id))
					me.mConvs.get(id).remove("lastIM");
				return null;

			case "memberDir/get":
				return memberDir(r);
			case "memberDir/update":
				return setMemberDir(r);

			case "imserv/create":
				return createGroup(r);
			case "imserv/invite":
				return invite(r);
			case "imserv/join":
				return join(r);
			case "imserv/reject":
				GroupChat declined = group(r);
				if (!"pending".equals(declined.mMembers.get(me.mAimId)))
					throw new Fail(600, "No invitation");
				declined.mMembers.remove(me.mAimId);
				return null;
			case "imserv/getMy":
				return myGroups(me);
			case "imserv/getMembers":
				return members(r);
			case "imserv/getSettings":
				GroupChat g = memberOf(r);
				return obj("friendly", g.mFriendly, "description", g.mDescription, "archive", 1, "buddyIcon", g.mIcon, "buddyIconUrl", g.mIcon);
			case "imserv/setSettings":
				return renameGroupChat(r);
			case "imserv/remove":
				return removeMember(r);
			case "imserv/delete":
				return disband(r);
			case "imserv/uploadCustomExpression":
				return groupIcon(r);

			case "expressions/upload":
				me.mBuddyIcon = mSrv.fileUrl(mSrv.storeFile(body(r)));
				presenceChanged(r);
				return obj("buddyIcon", me.mBuddyIcon);
			case "fss/store":
				String fileId = mSrv.storeFile(body(r));
				return obj("cdnUrl", mSrv.fileUrl(fileId), "fileId", fileId);

			case "service/getAttributes":
				Map<String, Integer> attrs = service(me, r.need("serviceName"));
				return obj("hidePromo", attrs.get("hidePromo"), "autoLogin", attrs.get("autoLogin"), "hidePromoTimestamp", attrs.get("hidePromoTimestamp"));
			case "service/setAttributes":
				return setServiceAttributes(r);
			case "service/setConnection":
				service(me, r.need("serviceName")).put("connected", r.yes("connected") ? 1 : 0);
				mSrv.push(me, null, "service", obj("serviceConfigs", arr(List.of(serviceConfig(me, r.p("serviceName"))))));
				return null;

			case ImServer.LIFESTREAM + "getUserDetails":
				Account b = account(r.need("t"));
				JSONObject aim = obj("aimId", b.mAimId, "displayName", b.mFriendly, "buddyIcon", b.mBuddyIcon.isEmpty() ? null : b.mBuddyIcon,
					"service", "aim", "serviceUser", b.mAimId, "serviceUserName", b.mDisplayId);
				return obj("userDetails", obj("services", arr(List.of(aim))));

			default:
				throw new Fail(404, "Unknown method " + path);
		}
	}

	// ---- sign-in and session

	private JSONObject clientLogin(Req r) throws Fail
	{
		Account a = mSrv.mAccounts.get(ImServer.norm(screenName(r.need("s"))));
		if (a == null || !a.mPassword.equals(r.p("pwd")))
			throw new Fail(330, 3011, "Incorrect screen name or password");
		String token = ImServer.secret();
		mSrv.mTokens.put(token, a);
		return obj("token", obj("a", token, "expiresIn", 86400), "sessionSecret", ImServer.secret(), "hostTime", ImServer.now());
	}

	/** Opens a session and queues what its first poll returns: own info, buddy list, settings, conversations, waiting IMs and invites. */
	private JSONObject startSession(Req r) throws Fail
	{
		Account a = mSrv.mTokens.get(r.need("a"));
		if (a == null)
			throw new Fail(401, "Authentication required");
		boolean wasOnline = a.online();
		String oldState = a.mState;
		if (r.yes("invisible"))
			a.mState = "invisible";
		else if (!wasOnline)
			a.mState = "online";
		ImSession s = new ImSession(ImServer.secret(), a, r.p("events"));
		mSrv.mSessions.put(s.mId, s);
		a.mSessions.add(s);

		JSONObject me = a.userFor(a);
		s.push("myInfo", me);
		s.push("buddylist", mSrv.buddyList(a, true));
		s.push("preference", prefs(a, null));
		List<JSONObject> configs = new ArrayList<>();
		for (String name : r.all("serviceName"))
			configs.add(serviceConfig(a, name));
		if (!configs.isEmpty())
			s.push("service", obj("serviceConfigs", arr(configs)));
		s.push("conversation", conversations(a, "list", a.mConvs.values()));
		s.push("ftux", obj("tutorialSeenByOtherClient", a.mFtuxDone ? 1 : 0));
		for (JSONObject im : a.mOfflineIms)
			s.push("offlineIM", im);
		a.mOfflineIms.clear();
		for (GroupChat g : mSrv.mGroups.values())
			if ("pending".equals(g.mMembers.get(a.mAimId)))
				s.push("im", invitation(g, a.mAimId));

		if (!wasOnline || !oldState.equals(a.mState))
		{
			mSrv.broadcastPresence(a);
			mSrv.push(a, s, "myInfo", me);
		}
		return obj("aimsid", s.mId, "fetchBaseURL", mSrv.fetchUrl(s, 0), "timeToNextFetch", "500", "myInfo", me,
			"wellKnownUrls", mSrv.wellKnownUrls(), "ts", ImServer.now());
	}

	private JSONObject addTempBuddy(Req r) throws Fail
	{
		String id = ImServer.target(r.need("t"));
		Account b = mSrv.mAccounts.get(id);
		if (b == null && !mSrv.mGroups.containsKey(id))
			throw new Fail(600, "Invalid target");
		r.mSession.mTemp.add(id);
		if (b != null)
			r.mSession.push("presence", b.userFor(r.mAccount));
		mSrv.notifyAll();
		return null;
	}

	// ---- registration

	/**
	 * The screen name an e-mail address registers: the name before the @ for an address of the
	 * service's own mail domains (the account screens take those as existing screen names), else the
	 * whole address.
	 */
	private static String screenName(String s)
	{
		String lower = s.toLowerCase(Locale.ROOT);
		return lower.endsWith("@garrobex.com") || lower.endsWith("@aim.com") ? s.substring(0, s.indexOf('@')) : s;
	}

	/**
	 * reg/createIdentity: s (e-mail address), pwd, nameData "HOME|first|last||", dob "y-m-d"; adds
	 * an account that clientLogin then signs in.
	 */
	private JSONObject createIdentity(Req r) throws Fail
	{
		String email = r.p("s");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail(400, 1215, "Invalid e-mail address");
		String pwd = r.p("pwd");
		if (pwd == null || pwd.isEmpty())
			throw new Fail(400, 1045, "Password required");
		if (pwd.length() < MIN_PASSWORD_LENGTH)
			throw new Fail(400, 1100, "Password too short");
		String[] name = r.need("nameData").split("\\|", -1);
		if (name.length < 3 || name[1].trim().isEmpty() || name[2].trim().isEmpty())
			throw new Fail(460, "Missing first or last name in nameData");
		try
		{
			String[] dob = r.need("dob").split("-");
			LocalDate.of(Integer.parseInt(dob[0]), Integer.parseInt(dob[1]), Integer.parseInt(dob[2]));
		}
		catch (RuntimeException e)
		{
			throw new Fail(462, "Bad parameter dob");
		}
		String screenName = screenName(email);
		if (mSrv.mAccounts.containsKey(ImServer.norm(screenName)))
			throw new Fail(400, 1202, email + " is already registered");
		mSrv.addAccount(screenName, pwd, null);
		Account a = mSrv.mAccounts.get(ImServer.norm(screenName));
		a.mFirstName = name[1].trim();
		a.mLastName = name[2].trim();
		return obj("screenName", a.mDisplayId);
	}

	private static JSONObject securityQuestions()
	{
		JSONArray questions = new JSONArray();
		for (String[] q : QUESTIONS)
			questions.put(obj("id", q[0], "label", q[1]));
		return obj("questions", questions);
	}

	/**
	 * reg/createASQ: validatorId (question), validatorValue (answer), options "3" to check the answer
	 * only, "0" to store it on the account of s.
	 */
	private JSONObject createAsq(Req r) throws Fail
	{
		String id = r.need("validatorId");
		boolean known = false;
		for (String[] q : QUESTIONS)
			known |= q[0].equals(id);
		if (!known)
			throw new Fail(462, "Unknown security question " + id);
		String answer = r.need("validatorValue");
		if (answer.trim().length() < MIN_ANSWER_LENGTH)
			throw new Fail(462, "Answer too short");
		String options = r.need("options");
		if (options.equals("3"))
			return null;
		if (!options.equals("0"))
			throw new Fail(462, "Unknown options " + options);
		Account a = mSrv.mAccounts.get(ImServer.norm(screenName(r.need("s"))));
		if (a == null)
			throw new Fail(600, "No such account");
		a.mAsqId = id;
		a.mAsqAnswer = answer;
		return null;
	}

	// ---- buddy list

	private JSONObject buddyListChanged(Account a)
	{
		mSrv.push(a, null, "buddylist", mSrv.buddyList(a, true));
		return null;
	}

	private JSONObject removeBuddy(Req r) throws Fail
	{
		List<String> buddies = r.mAccount.mGroups.get(r.need("group"));
		if (buddies == null || !buddies.remove(ImServer.target(r.need("buddy"))))
			throw new Fail(600, "Not in that group");
		return buddyListChanged(r.mAccount);
	}

	private JSONObject renameGroup(Req r) throws Fail
	{
		Account me = r.mAccount;
		String oldName = r.need("oldGroup");
		String newName = r.need("newGroup");
		if (!me.mGroups.containsKey(oldName) || me.mGroups.containsKey(newName))
			throw new Fail(600, "No such group, or the new name is taken");
		Map<String, List<String>> groups = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> g : me.mGroups.entrySet())
			groups.put(g.getKey().equals(oldName) ? newName : g.getKey(), g.getValue());
		me.mGroups.clear();
		me.mGroups.putAll(groups);
		return buddyListChanged(me);
	}

	private JSONObject setBuddyAttribute(Req r) throws Fail
	{
		String buddy = account(r.need("buddy")).mAimId;
		Map<String, String> attrs = r.mAccount.mBuddyAttrs.computeIfAbsent(buddy, k -> new HashMap<String, String>());
		for (String key : new String[] { "friendly", "smsNumber", "workNumber", "otherNumber", "phoneNumber", "note" })
			if (r.p(key) != null)
				attrs.put(key, r.p(key));
		return buddyListChanged(r.mAccount);
	}

	// ---- presence, preferences, privacy

	private JSONObject getPresence(Req r)
	{
		JSONArray users = new JSONArray();
		for (String t : r.all("t"))
		{
			String id = ImServer.target(t);
			Account b = mSrv.mAccounts.get(id);
			GroupChat g = mSrv.mGroups.get(id);
			users.put(obj("myInfo", b != null ? b.userFor(r.mAccount) : g != null ? g.user() : obj("aimId", id, "displayId", t, "state", "notFound")));
		}
		JSONObject data = obj("users", users);
		if (r.yes("bl"))
			put(data, "groups", mSrv.buddyList(r.mAccount, true).opt("groups"));
		return data;
	}

	private JSONObject setState(Req r) throws Fail
	{
		String view = r.need("view");
		if (!view.equals("online") && !view.equals("away") && !view.equals("invisible"))
			throw new Fail(462, "Unknown view " + view);
		r.mAccount.mState = view;
		r.mAccount.mAwayMsg = view.equals("away") && r.p("away") != null ? r.p("away") : "";
		return presenceChanged(r);
	}

	private JSONObject presenceChanged(Req r)
	{
		JSONObject me = r.mAccount.userFor(r.mAccount);
		mSrv.broadcastPresence(r.mAccount);
		// every session, the caller's too: the app takes its own state from the myInfo event
		mSrv.push(r.mAccount, null, "myInfo", me);
		return obj("myInfo", me);
	}

	/** The preferences asked for with key=1, or all of them. */
	private static JSONObject prefs(Account a, Req r)
	{
		JSONObject all = new JSONObject();
		JSONObject asked = new JSONObject();
		for (String key : PREFS)
		{
			put(all, key, a.mPrefs.get(key));
			if (r != null && r.yes(key))
				put(asked, key, a.mPrefs.get(key));
		}
		return asked.length() > 0 ? asked : all;
	}

	private JSONObject setPrefs(Req r) throws Fail
	{
		for (String key : PREFS)
		{
			if (r.p(key) == null)
				continue;
			long value = r.num(key, -1);
			if (value != 0 && value != 1)
				throw new Fail(462, "Bad value for " + key);
			r.mAccount.mPrefs.put(key, (int) value);
		}
		mSrv.push(r.mAccount, r.mSession, "preference", prefs(r.mAccount, null));
		return null;
	}

	private JSONObject setPermitDeny(Req r) throws Fail
	{
		Account me = r.mAccount;
		String mode = r.p("pdMode");
		if (mode != null && !List.of(PD_MODES).contains(mode))
			throw new Fail(462, "Unknown pdMode " + mode);
		JSONObject data = new JSONObject();
		Object[][] lists = { { "pdAllow", me.mAllows, true }, { "pdBlock", me.mBlocks, true }, { "pdIgnore", me.mIgnores, true },
			{ "pdAllowRemove", me.mAllows, false }, { "pdBlockRemove", me.mBlocks, false }, { "pdIgnoreRemove", me.mIgnores, false } };
		for (Object[] list : lists)
		{
			String value = r.p((String) list[0]);
			if (value == null || value.isEmpty())
				continue;
			@SuppressWarnings("unchecked")
			Set<String> set = (Set<String>) list[1];
			JSONArray results = new JSONArray();
			for (String name : value.split(","))
			{
				String id = ImServer.target(name);
				boolean known = mSrv.mAccounts.containsKey(id);
				if (known && (Boolean) list[2])
					set.add(id);
				else if (known)
					set.remove(id);
				results.put(obj("id", id, "statusCode", known ? 200 : 600));
			}
			String name = ((String) list[0]).substring(2);
			put(data, Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Results", results);
		}
		if (mode != null)
			me.mPdMode = mode;
		put(data, "pdModeResult", 200);
		mSrv.broadcastPresence(me);
		return data;
	}

	// ---- IMs and conversations

	/** A 1:1 or group IM: delivered to the target's sessions, echoed to the sender's others, kept in both chat logs. */
	private JSONObject sendIm(Req r) throws Fail
	{
		Account me = r.mAccount;
		String t = ImServer.target(r.need("t"));
		long now = ImServer.now();
		String msgId = mSrv.newId("M");
		JSONObject entry = obj("sender", me.mAimId, "date", now, "message", r.p("message") != null ? r.p("message") : "", "msgId", msgId,
			"metaData", r.p("metaData"), "metaDataType", r.p("metaDataType"));
		GroupChat g = mSrv.mGroups.get(t);
		if (g != null)
		{
			member(g, me.mAimId);
			boolean otr = me.offTheRecord(g.mId);
			for (String id : g.joined())
			{
				Account m = mSrv.mAccounts.get(id);
				if (m == me)
					mSrv.push(me, r.mSession, "sentIM", im(entry, "source", me.userFor(me), "dest", g.user()));
				else
					mSrv.push(m, null, "im", im(entry, "source", g.user(), "aimId", g.mId,
						"specialData", obj("imFromImserv", obj("sender", me.mAimId, "text", entry.optString("message")))));
				record(m, g.mId, true, g.mFriendly, entry, m != me, otr, r.mSession);
			}
			return obj("msgId", msgId, "timestamp", now);
		}
		Account to = mSrv.mAccounts.get(t);
		if (to == null)
			throw new Fail(600, "Invalid target");
		if (to.blocks(me.mAimId))
			throw new Fail(603, "Blocked by the target");
		boolean otr = me.offTheRecord(to.mAimId);
		if (!to.online() && r.yes("offlineIM") && to.mPrefs.get("acceptOffLineIM") == 1)
			to.mOfflineIms.add(im(entry, "aimId", me.mAimId));
		mSrv.push(to, r.mSession, "im", im(entry, "source", me.userFor(to), "aimId", me.mAimId, "autoresponse", r.yes("autoResponse"),
			"offTheRecord", otr ? 1 : 0));
		record(to, me.mAimId, false, me.mDisplayId, entry, true, otr, r.mSession);
		if (to != me)
		{
			mSrv.push(me, r.mSession, "sentIM", im(entry, "source", me.userFor(me), "dest", to.userFor(me)));
			record(me, to.mAimId, false, to.mDisplayId, entry, false, otr, r.mSession);
		}
		return obj("msgId", msgId, "timestamp", now, "state", to.stateFor(me));
	}

	/** IM event data from a chat-log entry plus extra key, value pairs. */
	private static JSONObject im(JSONObject entry, Object... extra)
	{
		JSONObject data = obj("message", entry.opt("message"), "timestamp", entry.opt("date"), "msgId", entry.opt("msgId"),
			"metaData", entry.opt("metaData"), "metaDataType", entry.opt("metaDataType"));
		for (int i = 0; i < extra.length; i += 2)
			put(data, (String) extra[i], extra[i + 1]);
		return data;
	}

	/** Keeps a message in a's chat log (unless off the record) and conversation list, and tells a's other sessions. */
	private void record(Account a, String convId, boolean group, String display, JSONObject entry, boolean incoming, boolean otr, ImSession except)
	{
		boolean logged = !otr && !a.offTheRecord(convId);
		if (logged)
			a.log(convId).add(entry);
		JSONObject c = conversation(a, convId, group);
		int unread = incoming ? c.optInt("unreadCount") + 1 : 0;
		put(c, "displayId", display);
		put(c, "unreadCount", unread);
		if (logged)
			put(c, "lastIM", obj("sender", entry.opt("sender"), "message", entry.opt("message"), "msgId", entry.opt("msgId"),
				"timestamp", entry.opt("date"), "metaData", entry.opt("metaData"), "metaDataType", entry.opt("metaDataType"),
				"metadata", entry.opt("metaData"), "metadataType", entry.opt("metaDataType"), "sent", !incoming, "isRead", unread == 0));
		pushConversation(a, except, "update", c);
	}

	private static JSONObject conversation(Account a, String convId, boolean group)
	{
		JSONObject c = a.mConvs.get(convId);
		if (c == null)
		{
			c = obj("aimId", convId, "imserv", group ? convId : null, "displayId", convId, "unreadCount", 0, "lastRead", 0,
				"active", true, "focus", false);
			a.mConvs.put(convId, c);
		}
		return c;
	}

	/** Queues the change to conversation c for a's sessions, all but the one. */
	private void pushConversation(Account a, ImSession except, String operation, JSONObject c)
	{
		mSrv.push(a, except, "conversation", conversations(a, operation, List.of(c)));
	}

	/** A conversation event; the entries are copied so later changes do not reach queued events. */
	private static JSONObject conversations(Account a, String operation, Collection<JSONObject> convs)
	{
		JSONArray list = new JSONArray();
		for (JSONObject c : convs)
			list.put(ImServer.copy(c));
		return obj("operation", operation, "totalUnreadCount", a.totalUnread(), "conversations", list);
	}

	/** The conversation key of a target: a group chat id as created, else an aimId. */
	private String convId(String t)
	{
		GroupChat g = mSrv.mGroups.get(ImServer.target(t));
		return g != null ? g.mId : ImServer.target(t);
	}

	private JSONObject openConversation(Req r) throws Fail
	{
		String id = convId(r.need("t"));
		GroupChat g = mSrv.mGroups.get(id.toLowerCase());
		Account b = mSrv.mAccounts.get(id);
		boolean added = !r.mAccount.mConvs.containsKey(id);
		JSONObject c = conversation(r.mAccount, id, g != null);
		put(c, "displayId", g != null ? g.mFriendly : b != null ? b.mDisplayId : id);
		put(c, "active", true);
		put(c, "focus", r.p("focusTime") != null);
		pushConversation(r.mAccount, r.mSession, added ? "add" : "update", c);
		return null;
	}

	private JSONObject closeConversation(Req r) throws Fail
	{
		JSONObject c = r.mAccount.mConvs.remove(convId(r.need("t")));
		if (c != null)
			pushConversation(r.mAccount, r.mSession, "delete", c);
		return null;
	}

	private JSONObject markRead(Req r) throws Fail
	{
		JSONObject c = r.mAccount.mConvs.get(convId(r.need("t")));
		if (c == null)
			return null;
		JSONObject last = c.optJSONObject("lastIM");
		put(c, "unreadCount", 0);
		put(c, "lastRead", ImServer.now());
		if (last != null)
		{
			put(c, "lastReadMsgId", last.opt("msgId"));
			put(last, "isRead", true);
		}
		pushConversation(r.mAccount, r.mSession, "update", c);
		return null;
	}

	/**
	 * nToGet=0 returns the time window (startTime, endTime); a page (nToGet > 0) returns up to
	 * nToGet messages of the window after skipping nToSkip, newest first, and the next nToSkip.
	 */
	private JSONObject fetchStoredIms(Req r) throws Fail
	{
		String id = convId(r.need("to"));
		int nToGet = (int) r.num("nToGet", 0);
		int skip = (int) Math.max(0, r.num("nToSkip", 0));
		long start = r.num("startTime", 0);
		long end = r.num("endTime", 0);
		if (start <= 0 || end <= 0)
		{
			end = ImServer.now();
			start = end - r.num("days", 30) * 86400;
		}
		if (nToGet <= 0)
			return obj("msgs", new JSONArray(), "startTime", start, "endTime", end, "nToSkip", "0");
		List<JSONObject> window = new ArrayList<>();
		for (JSONObject m : r.mAccount.log(id))
			if (m.optLong("date") >= start && m.optLong("date") <= end)
				window.add(m);
		if (!"ascendingDate".equals(r.p("sortOrder")))
			Collections.reverse(window);
		List<JSONObject> page = window.subList(Math.min(skip, window.size()), Math.min(skip + nToGet, window.size()));
		return obj("msgs", arr(page), "nToSkip", String.valueOf(skip + page.size()));
	}

	// ---- member directory

	private JSONObject memberDir(Req r) throws Fail
	{
		Account b = account(r.need("t"));
		boolean shown = b == r.mAccount || b.mHideLevel.equals("none");
		JSONObject profile = obj("aimId", b.mAimId, "displayId", b.mDisplayId, "firstName", shown ? b.mFirstName : null,
			"lastName", shown ? b.mLastName : null);
		return obj("infoArray", arr(List.of(obj("profile", profile))));
	}

	private JSONObject setMemberDir(Req r) throws Fail
	{
		Account me = r.mAccount;
		for (String set : r.all("set"))
		{
			int eq = set.indexOf('=');
			String key = eq < 0 ? set : set.substring(0, eq);
			String value = eq < 0 ? "" : set.substring(eq + 1);
			if (key.equals("firstName"))
				me.mFirstName = value;
			else if (key.equals("lastName"))
				me.mLastName = value;
			else if (key.equals("hideLevel"))
				me.mHideLevel = value;
			else
				throw new Fail(462, "Unknown field " + key);
		}
		mSrv.push(me, r.mSession, "myInfo", me.userFor(me));
		return null;
	}

	// ---- group chats

	private GroupChat group(Req r) throws Fail
	{
		GroupChat g = mSrv.mGroups.get(ImServer.target(r.need("imserv")));
		if (g == null)
			throw new Fail(600, "No such group chat");
		return g;
	}

	private GroupChat memberOf(Req r) throws Fail
	{
		return member(group(r), r.mAccount.mAimId);
	}

	/** The group chat, when aimId has joined it; else a refusal. */
	private static GroupChat member(GroupChat g, String aimId) throws Fail
	{
		if (!g.isMember(aimId))
			throw new Fail(403, "Not a member of this group chat");
		return g;
	}

	/** Queues an event for every member who has joined, except the one session. */
	private void toMembers(GroupChat g, ImSession except, String type, JSONObject data)
	{
		for (String id : g.joined())
			mSrv.push(mSrv.mAccounts.get(id), except, type, data);
	}

	private JSONObject invitation(GroupChat g, String aimId)
	{
		return obj("source", g.user(), "aimId", g.mId, "message", "", "timestamp", ImServer.now(), "msgId", mSrv.newId("M"),
			"specialData", obj("inviteMemberWithArchive", obj("invitee", g.mInviters.get(aimId), "groupName", g.mFriendly)));
	}

	private JSONObject createGroup(Req r) throws Fail
	{
		String friendly = r.need("friendly");
		GroupChat g = new GroupChat(mSrv.newId("Imserv_"), friendly, r.p("description") != null ? r.p("description") : friendly);
		g.mMembers.put(r.mAccount.mAimId, "owner");
		mSrv.mGroups.put(g.mId.toLowerCase(), g);
		buddyListChanged(r.mAccount);
		return obj("imserv", g.mId, "group", g.mFriendly);
	}

	private JSONObject invite(Req r) throws Fail
	{
		GroupChat g = memberOf(r);
		List<String> invited = new ArrayList<>();
		for (String t : r.all("t"))
		{
			Account b = mSrv.mAccounts.get(ImServer.target(t));
			if (b == null || g.mMembers.containsKey(b.mAimId))
				continue;
			g.mMembers.put(b.mAimId, "pending");
			g.mInviters.put(b.mAimId, r.mAccount.mAimId);
			mSrv.push(b, null, "im", invitation(g, b.mAimId));
			invited.add(b.mAimId);
		}
		if (invited.isEmpty())
			throw new Fail(600, "Nobody to invite");
		return obj("invited", arr(invited));
	}

	private JSONObject join(Req r) throws Fail
	{
		String me = r.mAccount.mAimId;
		GroupChat g = mSrv.mGroups.get(ImServer.target(r.need("imserv")));
		if (g == null || !"pending".equals(g.mMembers.get(me)))
			throw new Fail(400, 84, "No invitation to join this group chat");
		g.mMembers.put(me, "member");
		toMembers(g, null, "imserv", g.activity("memberJoin", g.mInviters.get(me), me, null, null));
		buddyListChanged(r.mAccount);
		return null;
	}

	private JSONObject myGroups(Account a)
	{
		JSONArray list = new JSONArray();
		for (GroupChat g : mSrv.mGroups.values())
			if (g.mMembers.containsKey(a.mAimId))
				list.put(obj("imserv", g.mId, "friendly", g.mFriendly, "date", g.mCreated, "memberType", g.mMembers.get(a.mAimId)));
		return obj("imservs", list);
	}

	private JSONObject members(Req r) throws Fail
	{
		GroupChat g = group(r);
		if (!g.mMembers.containsKey(r.mAccount.mAimId))
			throw new Fail(403, "Not a member of this group chat");
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String> m : g.mMembers.entrySet())
			list.put(obj("member", m.getKey(), "memberType", m.getValue(), "inviter", g.mInviters.get(m.getKey())));
		return obj("members", list);
	}

	private JSONObject renameGroupChat(Req r) throws Fail
	{
		GroupChat g = memberOf(r);
		String oldName = g.mFriendly;
		g.mFriendly = r.need("friendly");
		toMembers(g, null, "imserv", g.activity("friendlyChange", r.mAccount.mAimId, null, oldName, g.mFriendly));
		for (String id : g.joined())
		{
			Account m = mSrv.mAccounts.get(id);
			if (m.mConvs.containsKey(g.mId))
				put(m.mConvs.get(g.mId), "displayId", g.mFriendly);
			buddyListChanged(m);
		}
		return null;
	}

	/** A member leaves (t = self) or the owner removes one; the last one out ends the group chat. */
	private JSONObject removeMember(Req r) throws Fail
	{
		GroupChat g = memberOf(r);
		String me = r.mAccount.mAimId;
		String id = ImServer.target(r.need("t"));
		if (!id.equals(me) && !"owner".equals(g.mMembers.get(me)))
			throw new Fail(403, "Only the owner removes members");
		String type = g.mMembers.get(id);
		if (type == null)
			throw new Fail(600, "Not a member");
		if (!type.equals("pending"))
			toMembers(g, null, "imserv", g.activity("memberLeft", me, id, null, null));
		g.mMembers.remove(id);
		List<String> left = g.joined();
		if (left.isEmpty())
			mSrv.mGroups.remove(g.mId.toLowerCase());
		else if (type.equals("owner"))
			g.mMembers.put(left.get(0), "owner");
		buddyListChanged(mSrv.mAccounts.get(id));
		return null;
	}

	private JSONObject disband(Req r) throws Fail
	{
		GroupChat g = memberOf(r);
		if (!"owner".equals(g.mMembers.get(r.mAccount.mAimId)))
			throw new Fail(403, "Only the owner ends the group chat");
		mSrv.mGroups.remove(g.mId.toLowerCase());
		for (String id : g.joined())
		{
			Account m = mSrv.mAccounts.get(id);
			JSONObject c = m.mConvs.remove(g.mId);
			if (c != null)
				pushConversation(m, r.mSession, "delete", c);
			buddyListChanged(m);
		}
		return null;
	}

	private JSONObject groupIcon(Req r) throws Fail
	{
		GroupChat g = memberOf(r);
		g.mIcon = mSrv.fileUrl(mSrv.storeFile(body(r)));
		toMembers(g, null, "imserv", g.activity("iconChange", r.mAccount.mAimId, null, null, null));
		for (String id : g.joined())
			buddyListChanged(mSrv.mAccounts.get(id));
		return obj("buddyIconUrl", g.mIcon);
	}

	// ---- services

	private static Map<String, Integer> service(Account a, String name)
	{
		return a.mServices.computeIfAbsent(name, k -> new HashMap<>(Map.of("hidePromo", 0, "autoLogin", 0, "hidePromoTimestamp", 0, "connected", 0)));
	}

	/**
	 * A connected service's state. This server has no link to other networks: it is never associated
	 * or online, and a request to connect is reported as unable to connect.
	 */
	private static JSONObject serviceConfig(Account a, String name)
	{
		Map<String, Integer> attrs = service(a, name);
		return obj("name", name, "friendlyName", name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1),
			"associated", 0, "online", 0, "haveRoster", 0, "autoLogin", attrs.get("autoLogin"), "unableToConnect", attrs.get("connected"),
			"notAuthorized", 0);
	}

	private JSONObject setServiceAttributes(Req r) throws Fail
	{
		Map<String, Integer> attrs = service(r.mAccount, r.need("serviceName"));
		if (r.p("hidePromo") != null)
		{
			attrs.put("hidePromo", r.yes("hidePromo") ? 1 : 0);
			attrs.put("hidePromoTimestamp", r.yes("hidePromo") ? (int) ImServer.now() : 0);
		}
		return null;
	}

	// ---- helpers

	private Account account(String t) throws Fail
	{
		Account a = mSrv.mAccounts.get(ImServer.target(t));
		if (a == null)
			throw new Fail(600, "Invalid target " + t);
		return a;
	}

	private static byte[] body(Req r) throws Fail
	{
		if (r.mBody == null || r.mBody.length == 0)
			throw new Fail(460, "Missing image data");
		return r.mBody;
	}
}
