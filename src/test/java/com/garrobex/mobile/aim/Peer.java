/*
 * Signs a second user in over HTTP, first trading the screen name and password for a token, then
 * the token for a session id. The constructor starts a daemon thread that long-polls fetchEvents
 * and appends each event to a list. The test thread reads that list through events, last and
 * messages, and both sides lock on the list. Every request goes through get or request, and data
 * turns any reply whose status is not 200 into an IllegalStateException. signOff stops the poller
 * and ends the session.
 */
package com.garrobex.mobile.aim;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Another signed-in user for the tests: a second client of the server replacement, talking to it over
 * HTTP as the app does, and keeping the events its long poll brings.
 */
public final class Peer
{
	/**
	 * The session id from startSession; every call after sign-in sends it.
	 */
	private final String mAimsid;
	/**
	 * Written by the poller thread and read by the test thread; every access locks on this list.
	 */
	private final List<JSONObject> mEvents = new ArrayList<>();
	private final Thread mPoller;
	/**
	 * Volatile, so the poller thread sees the stop flag that signOff sets on another thread.
	 */
	private volatile boolean mStopped;

	private Peer(String aimsid)
	{
		mAimsid = aimsid;
		// A daemon thread, so a poller that is still waiting on a fetch does not keep the JVM
		// running once the tests are done.
		mPoller = new Thread(this::poll, "peer-" + aimsid);
		mPoller.setDaemon(true);
		mPoller.start();
	}

	/** Signs in with the screen name and password, starts a session and polls its events. */
	public static Peer signIn(String screenName, String password)
	{
		String token = data(get("auth/clientLogin", null, "s", screenName, "pwd", password)).optJSONObject("token")
				.optString("a");
		// The events parameter lists the event types this session subscribes to; events of other
		// types never reach mEvents.
		return new Peer(data(get("aim/startSession", null, "a", token, "events",
				"myInfo,presence,buddylist,typing,im,sentIM,offlineIM,imserv,conversation,ftux")).optString("aimsid"));
	}

	/** Calls a path of the server in this session; returns the reply's response object. */
	public JSONObject call(String path, String... keysAndValues)
	{
		return get(path, mAimsid, keysAndValues).optJSONObject("response");
	}

	/** Sends an IM to the screen name. */
	public void sendIm(String to, String message)
	{
		call("im/sendIM", "t", to, "message", message);
	}

	/**
	 * Sends a photo to the screen name as the app does: stores the bytes (fss/store), then an IM whose
	 * text ends with the photo's URL and whose metadata names the stored file.
	 */
	public void sendPhoto(String to, String message, byte[] photo)
	{
		// The photo bytes go out as the body of a POST; the reply gives the file's id and its URL.
		JSONObject stored = data(request(Host.baseUrl() + "fss/store?f=json&aimsid=" + mAimsid, photo));
		// For the message "look" and the URL U, the text is "look U" and the marker is 4, the
		// message's length before the URL; an empty message gives just U and a marker of 0.
		call("im/sendIM", "t", to, "message", (message.isEmpty() ? "" : message + " ") + stored.optString("cdnUrl"),
				"metaData", "{\"marker\":" + message.length() + ",\"file\":[{\"name\":\"" + stored.optString("fileId")
						+ "\",\"fileType\":\"image/png\",\"version\":1,\"index\":0}]}",
				"metaDataType", "json");
	}

	/** The data of the events of a type that this session has received so far. */
	public List<JSONObject> events(String type)
	{
		List<JSONObject> found = new ArrayList<>();
		synchronized (mEvents)
		{
			for (JSONObject e : mEvents)
			{
				if (type.equals(e.optString("type")))
				{
					found.add(e.optJSONObject("eventData"));
				}
			}
		}
		return found;
	}

	/** The data of the last event of a type that this session has received, or an empty object. */
	public JSONObject last(String type)
	{
		List<JSONObject> events = events(type);
		// Returns a new empty object, never null, when no event of that type has come.
		return events.isEmpty() ? new JSONObject() : events.get(events.size() - 1);
	}

	/** This user's buddy list as the server holds it: each group with the ids of its buddies, e.g. "Buddies: bob; Work:". */
	public String buddyList()
	{
		JSONArray groups = call("buddylist/get", "includeBuddies", "1").optJSONObject("data").optJSONArray("groups");
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < groups.length(); i++)
		{
			JSONArray buddies = groups.optJSONObject(i).optJSONArray("buddies");
			// Groups Buddies with bob and Work with no buddies come out as "Buddies: bob; Work:".
			list.append(i > 0 ? "; " : "").append(groups.optJSONObject(i).optString("name")).append(':');
			for (int j = 0; j < buddies.length(); j++)
			{
				list.append(' ').append(buddies.optJSONObject(j).optString("aimId"));
			}
		}
		return list.toString();
	}

	/** The texts of the IMs this session has received. */
	public List<String> messages()
	{
		List<String> texts = new ArrayList<>();
		for (JSONObject im : events("im"))
		{
			texts.add(im.optString("message"));
		}
		return texts;
	}

	public void signOff()
	{
		// The loop checks this flag between fetches; a fetch that throws also ends the loop.
		mStopped = true;
		call("aim/endSession");
	}

	private void poll()
	{
		// seq counts the events received so far, and each fetch asks from that number: batches of
		// 3 and then 2 events mean fetches with seqNum 0, 3 and 5.
		long seq = 0;
		while (!mStopped)
		{
			try
			{
				JSONObject data = data(get("aim/fetchEvents", mAimsid, "seqNum", Long.toString(seq), "timeout", "500"));
				JSONArray events = data.optJSONArray("events");
				synchronized (mEvents)
				{
					for (int i = 0; i < events.length(); i++)
					{
						mEvents.add(events.optJSONObject(i));
					}
				}
				seq += events.length();
			}
			catch (RuntimeException e)
			{
				// Any failure, whether HTTP, JSON or a status other than 200, ends polling
				// silently; the events already kept stay readable.
				return;
			}
		}
	}

	private static JSONObject data(JSONObject reply)
	{
		JSONObject response = reply.optJSONObject("response");
		if (response.optInt("statusCode") != 200)
		{
			throw new IllegalStateException(response.toString());
		}
		return response.optJSONObject("data");
	}

	private static JSONObject get(String path, String aimsid, String... keysAndValues)
	{
		StringBuilder url = new StringBuilder(Host.baseUrl()).append(path).append("?f=json");
		if (aimsid != null)
		{
			url.append("&aimsid=").append(aimsid);
		}
		// Arguments come in key and value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException. Only the values are URL-encoded, the keys are appended
		// as they are.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			url.append('&').append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return request(url.toString(), null);
	}

	/** Sends the request (a POST of the body, if any) and reads the JSON answer. */
	private static JSONObject request(String url, byte[] body)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (body != null)
			{
				// Setting setDoOutput turns the request into a POST of the body.
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			try (InputStream in = c.getInputStream())
			{
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		catch (IOException | JSONException e)
		{
			// Failures are rethrown unchecked, so callers and the poller see them as
			// RuntimeException.
			throw new IllegalStateException(e);
		}
	}
}
