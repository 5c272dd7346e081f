/*
 * A stand-in server for local runs and tests, not part of the app: a small in-memory replacement for the
 * chat servers the app calls (sign-in, account creation, sessions, the event long poll, buddy list,
 * presence, IMs, group chats, chat log, photo store). It listens on 127.0.0.1 only and checks no signatures.
 */
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server and its Java API. Every base URL the app uses is a prefix of {@link #baseUrl()}:
 * <pre>
 *   auth/clientLogin, aim/*, buddylist/*, presence/*, preference/*, im/*, conversation/*, imserv/*,
 *   memberDir/*, service/*, expressions/upload, fss/store    the API and auth bases
 *   imlog/fetchStoredIMs, imlog/markRead                       the chat log base (imlog/)
 *   imlog/deleteConversations                                  (the app sends it to the API base)
 *   lifestream/getUserDetails                                  the lifestream base (lifestream/)
 *   fss/file/&lt;id&gt;.jpg                                         stored photos and icons, served back
 *   reg/createIdentity, reg/getASQ, reg/createASQ             the registration base (reg/): new accounts
 *   lsphoto/, web/                                             photo and web page bases
 * </pre>
 * All state lives in memory and is guarded by this object's monitor; a waiting long poll releases it.
 */
public final class ImServer
{
	static final String CHATLOG = "imlog/";
	static final String LIFESTREAM = "lifestream/";
	static final String LSPHOTO = "lsphoto/";
	static final String FILES = "fss/file/";
	/** Request bodies of these paths are image bytes; every other body is read as form parameters. */
	private static final Set<String> UPLOADS = Set.of("expressions/upload", "imserv/uploadCustomExpression", "fss/store");
	/** A session that has no poll waiting and has not polled for this long is ended. */
	private static final long IDLE_MS = 90000;

	final Map<String, Account> mAccounts = new LinkedHashMap<>();
	final Map<String, Account> mTokens = new HashMap<>();
	final Map<String, ImSession> mSessions = new HashMap<>();
	final Map<String, GroupChat> mGroups = new LinkedHashMap<>();
	private final Map<String, byte[]> mFiles = new HashMap<>();
	private final Calls mCalls = new Calls(this);
	private final HttpServer mHttp;
	private final ExecutorService mPool;
	private final ScheduledExecutorService mTimer;
	private final String mBase;
	private final String mStamp = Long.toString(System.currentTimeMillis() / 1000, 36);
	private long mSeq;
	private boolean mStopped;

	private ImServer(int port) throws IOException
	{
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mBase = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
		mPool = Executors.newCachedThreadPool(r -> daemon(r, "imserver"));
		mTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "imserver-expiry"));
		mHttp.setExecutor(mPool);
		mHttp.createContext("/", x -> handle(x));
		mHttp.start();
		mTimer.scheduleWithFixedDelay(this::expireIdleSessions, 10, 10, TimeUnit.SECONDS);
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static ImServer start() throws IOException
	{
		return new ImServer(0);
	}

	/** Starts a server on the given port of 127.0.0.1 (0: a free one). */
	public static ImServer start(int port) throws IOException
	{
		return new ImServer(port);
	}

	/** The one base URL, e.g. http://127.0.0.1:40123/, with a trailing slash. */
	public String baseUrl()
	{
		return mBase;
	}

	/**
	 * Adds an account that can sign in with the screen name (compared without spaces and case) and
	 * the password. An existing account keeps its data and gets the new password and friendly name.
	 */
	public synchronized void addAccount(String screenName, String password, String friendlyName)
	{
		String aimId = norm(screenName);
		Account a = mAccounts.get(aimId);
		if (a == null)
		{
			a = new Account(aimId, screenName.trim());
			mAccounts.put(aimId, a);
		}
		a.mPassword = password;
		a.mFriendly = friendlyName != null ? friendlyName : screenName.trim();
	}

	/** Puts buddy on the account's list in the given group, as buddylist/addBuddy does. */
	public synchronized void addBuddy(String screenName, String buddy, String group)
	{
		Account a = mAccounts.get(norm(screenName));
		if (a == null)
			throw new IllegalArgumentException("No account " + screenName);
		a.addBuddy(norm(buddy), group);
		push(a, null, "buddylist", buddyList(a, true));
	}

	/** Ends every session of the account from the server side: each gets a sessionEnded event. */
	public synchronized void endSession(String screenName)
	{
		Account a = mAccounts.get(norm(screenName));
		if (a == null || a.mSessions.isEmpty())
			return;
		for (ImSession s : new ArrayList<>(a.mSessions))
		{
			s.push("sessionEnded", obj("endCode", "remoteSignOff"));
			s.mEnded = true;
		}
		a.mSessions.clear();
		broadcastPresence(a);
	}

	/** Forgets every session of the account without telling them, as the idle expiry does: their next call gets 401. */
	public synchronized void forgetSessions(String screenName)
	{
		Account a = mAccounts.get(norm(screenName));
		if (a == null)
			return;
		for (ImSession s : new ArrayList<>(a.mSessions))
			dropSession(s);
	}

	public void stop()
	{
		synchronized (this)
		{
			mStopped = true;
			notifyAll();
		}
		mHttp.stop(0);
		mTimer.shutdownNow();
		mPool.shutdownNow();
	}

	/**
	 * Starts a server and prints its base URL. Arguments: an optional port, then accounts as
	 * screenName:password[:friendly name].
	 */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 0;
		ImServer s = start(port);
		for (String arg : args)
		{
			String[] f = arg.split(":", 3);
			if (f.length >= 2)
				s.addAccount(f[0], f[1], f.length > 2 ? f[2] : null);
		}
		System.out.println(s.baseUrl());
		Thread.currentThread().join();
	}

	// ---- state shared with Calls (called holding the monitor)

	static long now()
	{
		return System.currentTimeMillis() / 1000;
	}

	/** A screen name as an aimId: no spaces, lower case. */
	static String norm(String screenName)
	{
		return screenName.replace(" ", "").toLowerCase(Locale.ROOT);
	}

	/** A target parameter: a screen name, or a group chat id with or without its [brackets]. */
	static String target(String t)
	{
		String id = norm(t);
		return id.length() > 2 && id.startsWith("[") && id.endsWith("]") ? id.substring(1, id.length() - 1) : id;
	}

	synchronized String newId(String prefix)
	{
		return prefix + (mStamp + Long.toString(++mSeq, 36)).toUpperCase(Locale.ROOT);
	}

	static String secret()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	String fetchUrl(ImSession s, long seq)
	{
		return mBase + "aim/fetchEvents?aimsid=" + s.mId + "&seqNum=" + seq;
	}

	JSONObject wellKnownUrls()
	{
		return obj("secureWebApiBase", mBase, "secureChatLog", mBase + CHATLOG, "secureLifestreamApiBase", mBase + LIFESTREAM,
			"lifestreamPhotoUpload", mBase + LSPHOTO, "lifestreamPhotoGet", mBase + LSPHOTO,
			"lifestreamUser", mBase + "web/stream/", "lifestreamSettings", mBase + "web/settings", "lifestreamWebBase", mBase + "web/");
	}

	/** Stores uploaded bytes (a photo or an icon) and returns their file id. */
	String storeFile(byte[] bytes)
	{
		String id = newId("F");
		mFiles.put(id, bytes);
		return id;
	}

	/** The URL that serves a stored file back; it ends in .jpg, the form the app shows as a picture. */
	String fileUrl(String id)
	{
		return mBase + FILES + id + ".jpg";
	}

	/** The account's buddy list as the buddylist event carries it, its group chats in one extra group. */
	JSONObject buddyList(Account a, boolean withBuddies)
	{
		JSONArray groups = new JSONArray();
		for (Map.Entry<String, List<String>> g : a.mGroups.entrySet())
		{
			JSONArray buddies = new JSONArray();
			for (String id : g.getValue())
			{
				Account b = mAccounts.get(id);
				buddies.put(b != null ? b.userFor(a) : obj("aimId", id, "displayId", id, "state", "offline"));
			}
			groups.put(withBuddies ? obj("name", g.getKey(), "buddies", buddies) : obj("name", g.getKey()));
		}
		JSONArray chats = new JSONArray();
		for (GroupChat g : mGroups.values())
			if (g.isMember(a.mAimId))
				chats.put(g.user());
		if (chats.length() > 0)
			groups.put(withBuddies ? obj("name", GroupChat.GROUP_CHATS, "buddies", chats) : obj("name", GroupChat.GROUP_CHATS));
		return obj("groups", groups);
	}

	/** Queues an event for every session of the account except one, and wakes the waiting polls. */
	void push(Account a, ImSession except, String type, JSONObject data)
	{
		for (ImSession s : a.mSessions)
			if (s != except)
				s.push(type, data);
		notifyAll();
	}

	/** Sends the account's presence, as each watcher may see it, to those who list it or hold it as a temp buddy. */
	void broadcastPresence(Account a)
	{
		for (Account w : mAccounts.values())
		{
			if (w == a)
				continue;
			boolean listed = w.hasBuddy(a.mAimId);
			JSONObject user = null;
			for (ImSession s : w.mSessions)
			{
				if (listed || s.mTemp.contains(a.mAimId))
				{
					if (user == null)
						user = a.userFor(w);
					s.push("presence", user);
				}
			}
		}
		notifyAll();
	}

	/** Ends a session (sign-out, idle or delivered server end); its account goes offline with the last one. */
	void dropSession(ImSession s)
	{
		mSessions.remove(s.mId);
		if (s.mAccount.mSessions.remove(s) && s.mAccount.mSessions.isEmpty())
			broadcastPresence(s.mAccount);
		notifyAll();
	}

	/**
	 * aim/fetchEvents: acknowledges the events below seqNum, then returns the queued ones, waiting
	 * up to timeout ms for the first. A newer poll of the same session releases an older one.
	 */
	JSONObject fetchEvents(Calls.Req r)
	{
		ImSession s = r.mSession;
		long seq = r.num("seqNum", 0);
		s.ack(seq);
		seq = Math.min(Math.max(seq, s.firstSeq()), s.nextSeq());
		long deadline = System.currentTimeMillis() + r.num("timeout", 0);
		int poll = ++s.mPoll;
		s.mWaiting++;
		try
		{
			while (s.nextSeq() == seq && !s.mEnded && poll == s.mPoll && mSessions.get(s.mId) == s && !mStopped)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					break;
				wait(left);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			s.mWaiting--;
			s.mLastPoll = System.currentTimeMillis();
		}
		List<JSONObject> events = s.from(seq);
		long next = seq + events.size();
		if (s.mEnded)
			dropSession(s);
		return obj("fetchBaseURL", fetchUrl(s, next), "timeToNextFetch", 500, "events", new JSONArray(events));
	}

	private synchronized void expireIdleSessions()
	{
		long now = System.currentTimeMillis();
		for (ImSession s : new ArrayList<>(mSessions.values()))
			if (s.mWaiting == 0 && now - s.mLastPoll > IDLE_MS)
				dropSession(s);
	}

	// ---- HTTP

	private void handle(HttpExchange x) throws IOException
	{
		try
		{
			String path = x.getRequestURI().getPath().substring(1);
			byte[] body = x.getRequestBody().readAllBytes();
			if (path.startsWith(FILES))
			{
				serveFile(x, path.substring(FILES.length()));
				return;
			}
			Calls.Req r = new Calls.Req();
			r.parse(x.getRequestURI().getRawQuery());
			if (UPLOADS.contains(path))
				r.mBody = body;
			else
				r.parse(new String(body, StandardCharsets.UTF_8));
			JSONObject reply;
			synchronized (this)
			{
				reply = mCalls.respond(path, r);
			}
			send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (RuntimeException e)
		{
			send(x, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			x.close();
		}
	}

	private void serveFile(HttpExchange x, String name) throws IOException
	{
		int dot = name.indexOf('.');
		byte[] bytes;
		synchronized (this)
		{
			bytes = mFiles.get(dot < 0 ? name : name.substring(0, dot));
		}
		if (bytes == null)
		{
			send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? "image/png"
			: bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' ? "image/gif" : "image/jpeg";
		send(x, 200, type, bytes);
	}

	private static void send(HttpExchange x, int code, String type, byte[] bytes) throws IOException
	{
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static Thread daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	// ---- JSON helpers (org.json's put throws a checked exception)

	/** An object from key, value pairs; null values are left out. */
	static JSONObject obj(Object... kv)
	{
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONObject put(JSONObject o, String key, Object value)
	{
		try
		{
			return value == null ? o : o.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	static JSONArray arr(Collection<?> values)
	{
		return new JSONArray(values);
	}

	/** A deep copy, so that a queued event does not change with the state it was taken from. */
	static JSONObject copy(JSONObject o)
	{
		try
		{
			return new JSONObject(o.toString());
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
