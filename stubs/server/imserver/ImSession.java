/*
 * Part of the stand-in server for local runs and tests (see ImServer), not part of the app: one session
 * (aimsid) and its queue of events for the long poll.
 */
package imserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Events are numbered from 0 in the order queued; a poll with seqNum n acknowledges those below n, and
 * the next fetchBaseURL carries the number after the last one returned.
 */
final class ImSession
{
	final String mId;
	final Account mAccount;
	/** The event types asked for at startSession (null: all). */
	private final Set<String> mTypes;
	/** Temp buddies (aim/addTempBuddy): people off the list whose presence this session follows. */
	final Set<String> mTemp = new HashSet<>();
	private final List<JSONObject> mQueue = new ArrayList<>();
	private long mFirstSeq;
	/** Ended by the server: the queued sessionEnded event is the last one this session gets. */
	boolean mEnded;
	int mWaiting;
	int mPoll;
	long mLastPoll = System.currentTimeMillis();

	ImSession(String id, Account account, String events)
	{
		mId = id;
		mAccount = account;
		mTypes = events == null || events.isEmpty() ? null : new HashSet<>(Arrays.asList(events.split(",")));
	}

	/** Queues an event of a type the session asked for; sessionEnded always goes. */
	void push(String type, JSONObject data)
	{
		if (!mEnded && (mTypes == null || mTypes.contains(type) || type.equals("sessionEnded")))
			mQueue.add(ImServer.obj("type", type, "eventData", data));
	}

	long firstSeq()
	{
		return mFirstSeq;
	}

	long nextSeq()
	{
		return mFirstSeq + mQueue.size();
	}

	/** Drops the events numbered below seq, which the client has received. */
	void ack(long seq)
	{
		while (!mQueue.isEmpty() && mFirstSeq < seq)
		{
			mQueue.remove(0);
			mFirstSeq++;
		}
	}

	/** The queued events from number seq on (firstSeq() <= seq <= nextSeq()). */
	List<JSONObject> from(long seq)
	{
		return new ArrayList<>(mQueue.subList((int) (seq - mFirstSeq), mQueue.size()));
	}
}
