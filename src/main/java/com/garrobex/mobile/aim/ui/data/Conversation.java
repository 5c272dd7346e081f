package com.garrobex.mobile.aim.ui.data;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.GsearchResultData;
import com.garrobex.mobile.aim.data.IMServIM;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.TimestampManager;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Conversation 
{
	private static int MAX_IDLE_HISTORY = 6;
	private ArrayList<ConversationBubble> mBubbleList;
	private ArrayList<ConversationBubble> mOutgoingBubbleList;
	private ConversationBubble mCurrentSendingBubble; // set this when sending a message and remove when response is received
	private int mStartTime;
	private int mEndTime;
	private String mNToSkip;
	private boolean mFetchingStoredIms;
	public ConversationBubble lastBubble;
	private UserProxy mBuddy;
	private CharSequence mLastMsgSent;
	private int mOldBubbleIndex;
	private boolean mOfflineResponseSent;
	private boolean mMoreLocalStoredHistoryMessages;
	private boolean mMoreLocalStoredHistoryBubbles;
	private boolean mMoreRemotelyStoredHistory;
	private ConversationManager mConversationManager;
	private List<IMServIM> mIMservIMHistory = Collections.synchronizedList(new ArrayList<IMServIM>());
	private int mLastMessageDate; 							// Value in Unix (UTC) time
	private Uri mLocalImageUri; 							// For locally taking a picture
	private String mImageUrl; 								// String representation of the URL for a picture taken by the current user
	private String mImageThumbnailUrl; 						// String representation of the thumbnail URL for a picture send by the other user
	private Location mCurrentLocation; 						// For local location sending
	private List<GsearchResultData> mSearchResults = new ArrayList<GsearchResultData>(); // Contains results for the user's search through Google boxes
	private String mGoogleSearchQuery; 						// String representation of the result user tried to search for
	private String mTextInputField; 						// String representation of the text currently in the message box
	private boolean mFetchStoreImsInitialized;				// To sync the usage of IMs for initial screen
	private ArrayList<ConversationBubble> mSentImFetchedBubbleList;	// Sent IMs list during and after the initial IM fetch from IMServ 
	private boolean mMuteSounds;
	private boolean mOffTheRecord;
	private boolean mGroupChatInvite; //indicates that this conversation was outgoing from a group chat invite sent by the current user
	private boolean mIsIdle;
	private int mLastRestoredImTimestamp; //current timestamp of last restored IM

	
	public static int TIMESTAMP_NOT_SET = Integer.MAX_VALUE;
	
	public Conversation(final UserProxy buddy) 
	{
		mBubbleList = new ArrayList<ConversationBubble>();
		mOutgoingBubbleList = new ArrayList<ConversationBubble>();
		mSentImFetchedBubbleList = new ArrayList<ConversationBubble>();
		mBuddy = buddy;
		mConversationManager = Globals.getSession().getConversationManager();
		mMoreLocalStoredHistoryMessages = true;
		mMoreLocalStoredHistoryBubbles = true;
		mMoreRemotelyStoredHistory = true;
		mGroupChatInvite=false;
		mIsIdle = false;
		mLastRestoredImTimestamp = TIMESTAMP_NOT_SET;
	}
	
	public UserProxy getBuddy() 
	{
		return mBuddy;
	}	

	public void setBuddy(final UserProxy buddy) 
	{
		mBuddy = buddy;
	}	
	
	public CharSequence getLastMsgSent() 
	{
		return mLastMsgSent;
	}

	public void setLastMsgSent(final CharSequence lastMsgSent) 
	{
		// Trailing whitespace is dropped before storing.
		mLastMsgSent = AIMUtils.trimTrailingWhitespace(lastMsgSent);
	}
	
	public byte getLastSource()
	{
		// Returns 0 on an empty list. Unlike getLastBubble, separators count here.
		return mBubbleList.size() == 0 ? 0 : mBubbleList.get(mBubbleList.size()-1).getSource();
	}

	public String getTextInputField()
	{
		return mTextInputField;
	}
	
	public void setTextInputField(final String currentTextInputField)
	{
		mTextInputField = currentTextInputField;
	}

	public boolean wasOfflineResponseSent() 
	{
		return mOfflineResponseSent;
	}
	
	public void setOfflineResponseSet()
	{
		mOfflineResponseSent = true;
	}

	public int getBubbleCount()
	{
		return mBubbleList != null ? mBubbleList.size() : 0;
	}
	
	public int getOutgoingBubbleCount()
	{
		return mOutgoingBubbleList != null ? mOutgoingBubbleList.size() : 0;
	}
	
	public ConversationBubble getBubbleAt(final int index)
	{
		return mBubbleList != null && index >= 0 && index < mBubbleList.size() ? mBubbleList.get(index) : null;
	}
	
	public ConversationBubble getOutgoingBubbleAt(final int index)
	{
		return mOutgoingBubbleList != null && index >= 0 && index < mOutgoingBubbleList.size() ? mOutgoingBubbleList.get(index) : null;
	}
	
	public ConversationBubble getLastBubble()
	{
		// Skips only timestamp separators, so an off-the-record separator (6 or 7) can still be
		// returned.
		if(mBubbleList != null && mBubbleList.size() > 0 ) 
		{
			int size = mBubbleList.size();
			for(int i=size-1; i>=0; i--){
				// skip timestamp separators (source 4)
				if( mBubbleList.get(i).getSource()  != 4){
					return mBubbleList.get(i);
				}
			}
		}
		return null;
	}
	
	public ConversationBubble getLastOutgoingBubble()
	{
		return mOutgoingBubbleList != null && mOutgoingBubbleList.size() > 0 ? mOutgoingBubbleList.get(mOutgoingBubbleList.size()-1) : null;
	}
	
	public void addBubble(final ConversationBubble bubble)
	{
		if(mBubbleList != null && bubble != null) 
		{
			// insert an off-the-record separator (6: on, 7: off) when the record state changes
			if( bubble.getSource() != 7 && bubble.getSource() != 6){
				if( getLastBubble()!=null && (getLastBubble().isOffTheRecord() != bubble.isOffTheRecord()) ){
					// Stamped one second after the previous bubble so it sorts between that bubble
					// and the new one. It uses 7 when the new bubble is on the record and 6 when
					// it is off the record.
					int timeStamp = getLastBubble().getTimestamp() + 1;
					mBubbleList.add( new ConversationBubble(this, "", "", !bubble.isOffTheRecord() ? (byte)7 : (byte)6,
						"", timeStamp, "", null, null,bubble.isOffTheRecord()));
				}
				else if(getLastBubble() == null && bubble.isOffTheRecord() ){
					// The very first bubble is off the record, so an "on" separator is stamped one
					// second earlier to precede it.
					int timeStamp = bubble.getTimestamp() - 1;
					mBubbleList.add( new ConversationBubble(this, "", "", (byte)6,
							"", timeStamp, "", null, null, bubble.isOffTheRecord()));
				}
			}
			mBubbleList.add(bubble);
		}
	}
	
	/**
	 * Adds to the outgoing list, which is kept separate from mBubbleList.
	 */
	public void addOutgoingBubble(final ConversationBubble bubble)
	{
		if(mOutgoingBubbleList != null && bubble != null) 
		{
			mOutgoingBubbleList.add(bubble);
		}
	}
	
	public void removeBubble(final ConversationBubble bubble)
	{
		if(mBubbleList != null && bubble != null) 
		{
			mBubbleList.remove(bubble);
		}
	}
	
	public void removeOutgoingBubble(final ConversationBubble bubble)
	{
		if(mOutgoingBubbleList != null && bubble != null) 
		{
			mOutgoingBubbleList.remove(bubble);
		}
	}
	
	public boolean isSendingMessage()
	{
		return mCurrentSendingBubble != null;
	}

	public void setCurrentSendingBubble(final ConversationBubble bubble)
	{
		mCurrentSendingBubble = bubble;
	}

	public ConversationBubble getCurrentSendingBubble()
	{
		return mCurrentSendingBubble;
	}

	//adds to mIMservIMHistory in ascending date order
	public boolean addIMServIM(final IMServIM im)
	{
		boolean added = false;
		if(mIMservIMHistory != null && im != null )
		{
			if( isInHistory(im) ){
				// dup item, do nothing
			}
			else{
				final long currentIMDate = im.getDate();
				if( mIMservIMHistory.size() == 0 ){
					mIMservIMHistory.add(im);
					added = true;
				}
				else if( currentIMDate < mIMservIMHistory.get(0).getDate() ){
					// idle case
					if( isIdle() && mIMservIMHistory.size() >= MAX_IDLE_HISTORY){
						added = false;
					}
					else{
						mIMservIMHistory.add(0, im);
						added = true;
					}
				}
				else if( currentIMDate > mIMservIMHistory.get( mIMservIMHistory.size() - 1 ).getDate() ){
					mIMservIMHistory.add(im);
					added = true;
				}
				else{
					// this is the uncommon case where we have to insert a message in the middle of the list,
					// hence we have to go through the list to find where to insert
					synchronized (mIMservIMHistory) 
					{
						final Iterator<IMServIM> iterator = mIMservIMHistory.iterator();
						int index = 0;
						while(iterator.hasNext())
						{
							final IMServIM imServIM = iterator.next();
							if( currentIMDate > imServIM.getDate() ){
								index++;
							}
							else{
								break;
							}
						}
						
						mIMservIMHistory.add(index, im);
						added = true;
					}
				}
				
				// Trimming removes from the head, so the oldest entries go and the newest
				// MAX_IDLE_HISTORY remain.
				if( isIdle() ){
					while( mIMservIMHistory.size() > MAX_IDLE_HISTORY ){
						// drop the oldest entries from the head
						mIMservIMHistory.remove(0);
					}
				}
			}
		}
		return added;
	}

	public List<IMServIM> getIMservIMHistory() 
	{
		// Returns the live synchronized list. Callers that iterate it must hold its lock.
		return mIMservIMHistory;
	}
	
	/**
	 * This method iterates through the conversation adding appropriate timestamp separator bubbles */
	public void updateTimestampSeparatorBubbles()
	{
		if(mBubbleList == null || mBubbleList.size() < 1) 
		{
			return;
		}
		
		int currentMidnightTimestamp = TimestampManager.getDateAtMidnight( System.currentTimeMillis());
		final int length = mBubbleList.size();
		// Walks from the newest bubble back to the first existing timestamp separator (source 4).
		// Each time a bubble falls before the current midnight, a separator stamped with that
		// midnight goes right after it, and the midnight moves back to that bubble's own day.
		// Timestamps are in seconds, so they are multiplied by 1000 before getDateAtMidnight.
		for(int index = length - 1; index >= 0; index--)
		{
			final ConversationBubble currentBubble = mBubbleList.get(index);
			// stop at the first existing timestamp separator (source 4)
			if(currentBubble.getSource() == 4)
			{
				break;
			}
			else
			{
				final int currentTimestamp  = currentBubble.getTimestamp();
				if(currentTimestamp < currentMidnightTimestamp)
				{
					final ConversationBubble separatorBubble = new ConversationBubble(this, "", "", (byte)4, "", currentMidnightTimestamp, "", null, null, currentBubble.isOffTheRecord());
					// The insert lands at index + 1, a slot this backward loop has already passed,
					// so the lower indices still to be visited do not shift.
					addSeparatorHelper(currentBubble, separatorBubble);
					currentMidnightTimestamp = TimestampManager.getDateAtMidnight( (long)currentTimestamp * 1000);
				}
			}
		}
	
		// check if we got a timestamp separator for the oldest bubble
		final ConversationBubble oldestBubble = mBubbleList.get(0);
		if (oldestBubble != null && oldestBubble.getSource() != 4){
			final int oldestTimestamp = oldestBubble.getTimestamp();
			currentMidnightTimestamp = TimestampManager.getDateAtMidnight(((long)oldestTimestamp)*1000L);
			final ConversationBubble separatorBubble = new ConversationBubble(this, "", "", (byte)4, "", currentMidnightTimestamp, "", null, null, oldestBubble.isOffTheRecord());
			mBubbleList.add(0, separatorBubble);
		}
	}
	
	/**Places the timestamp separator bubble into the conversation.
	 * 
	 * @param currentBubble
	 * @param separatorBubble
	 */
	private void addSeparatorHelper(final ConversationBubble currentBubble, final ConversationBubble separatorBubble)
	{
		// indexOf finds the first bubble equal to currentBubble.
		final int currentBubblesIndex = mBubbleList.indexOf(currentBubble);
		if(currentBubblesIndex == mBubbleList.size() - 1) 
		{
			mBubbleList.add(separatorBubble);
		} 
		else 
		{
			mBubbleList.add(currentBubblesIndex + 1, separatorBubble);
		}
	}

	public void buildBubbleList()
	{
		// Off-the-record bubbles are collected before the list is cleared, because clearing would
		// lose them.
		final ArrayList<ConversationBubble> offTheRecordBubbles = findOffTheRecordBubbles();
		mBubbleList.clear();

		final List<IMServIM> history = getIMservIMHistory();
		// On an empty history the bubble list is left empty and the tab host is not notified.
		if(history == null || history.size() == 0 || history.get(0) == null ){
			return;
		}
		
		IMServIM currentIM = null;
		// Starting at 1 means the first IM can never take the consecutive-sent branch.
		byte lastSource = 1; 

		ConversationBubble currentOTRBubble = null; 
		if( offTheRecordBubbles.size() > 0 ){
			currentOTRBubble = offTheRecordBubbles.get(0);
		}
		
		int otrBubbleIndex = 0;

		synchronized (history) 
		{
			for(final IMServIM imServIm : history)	
			{										
				if(currentIM != null){
					lastSource = currentIM.getSource();
				}
				// consecutive sent messages (source 2)
				if(lastSource == 2 && imServIm.getSource() == 2)
				{
					final ConversationBubble lastBubble = getLastBubble();
					boolean insideTimeStampThreshold = false;

					if ( insideTimeStampThreshold && (StringUtil.isNullOrEmpty(currentIM.getSender())
							|| currentIM.getSender() != null && currentIM.getSender().equalsIgnoreCase(imServIm.getSender())) ){
						lastBubble.append(imServIm.getMessage() , imServIm.getMetaData(), imServIm.getMetaDataType());
						currentIM = imServIm;
					}
					else{
						final String label = mConversationManager.getUserLabel( imServIm.getSender() );
						final ConversationBubble bubble = new ConversationBubble(this, imServIm.getMessage() , label , 
								(byte)2, imServIm.getSender() ,imServIm.getDate(), imServIm.getMsgID(), 
								imServIm.getMetaData(), imServIm.getMetaDataType(), imServIm.isOffTheRecord());
						addBubble(bubble);
						currentIM = imServIm;
					}
				}
				else
				{	
					String label = "";
					if(imServIm != null && !StringUtil.isNullOrEmpty(imServIm.getSender()) ){
						label = imServIm.getSender();
						if( mConversationManager != null && !StringUtil.isNullOrEmpty(mConversationManager.getUserLabel(label)) ){
							label = mConversationManager.getUserLabel(label);
						}
					}
					// add all bubbles to mBubbleList
					try{
						final ConversationBubble bubble = new ConversationBubble(this, imServIm.getMessage(), label, imServIm.getSource(),
								imServIm.getSender(), imServIm.getDate(), imServIm.getMsgID(), imServIm.getMetaData(), imServIm.getMetaDataType(), imServIm.isOffTheRecord());
						
						addBubble(bubble);
						currentIM = imServIm;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		if(Globals.tracing())
		{
			Log.d("aim", "Conversation#buildBubbleList(" + getBuddy().getLabel() + ")...added " + mBubbleList.size() + " bubbles.");
		}

		TabHostActivity tabHostActivity = TabHostActivity.get();
		if( tabHostActivity != null ){
			if(Globals.tracing()){
				Log.d("aim", "Conversation#buildBubbleList(" + getBuddy().getLabel() + ") calling tabHostActivity.notifyChatTabDataSetChanged()" );
			}
			tabHostActivity.notifyChatTabDataSetChanged();
		}
		else{
			if(Globals.tracing())
			{
				Log.w("aim", "Conversation#buildBubbleList(" + getBuddy().getLabel() + ") TabHostActivity is NULL so NOT CALLING notifyChatTabDataSetChanged() - when can this happen?");
			}
		}
		
	}
	
	private ArrayList<ConversationBubble> findOffTheRecordBubbles(){
		ArrayList<ConversationBubble> bubbleList = new ArrayList<ConversationBubble>();
		
		for(final ConversationBubble cb:mBubbleList){
			if( cb.getSource() == 7 || cb.getSource() == 6 || cb.isOffTheRecord() ){
				bubbleList.add(cb);
			}
		}
		
		return bubbleList;
	}
	
	public void appendNewImServImList(final List<IMServIM> ims) 
	{
		boolean addedHist = false;

		for(IMServIM im : ims)
		{
			if ( addIMServIM( im ) )
			{
				addedHist = true;
			}
		}
		
		// Rebuilds only when at least one IM was new. Duplicates still fill in missing text in the
		// stored copy but cause no rebuild.
		if( addedHist ) 
		{
			if(Globals.tracing())
			{
				Log.i("aim", "Conversation#appendNewImSerImList() calling updateConversationBubbles()" );
			}
			updateConversationBubbles();
		}
	}
	

	/**
	 * Stores the given IMs in the database for this buddy.
	 * @param newIMs
	 */
	public void addHostImServImListToDatabase(final List<IMServIM> newIMs)
	{
		// Writes to the database only; the in-memory history is left unchanged.
		final String buddyUid = getBuddy().getUniqueId();

		for(final IMServIM updatedIm : newIMs)
		{
			mConversationManager.addMessageToDatabase( buddyUid, this, updatedIm);
		}
	}
	
	public void setEndTime(final int endTime)
	{
		mEndTime = endTime;
	}
	
	public void setStartTime(final int startTime)
	{
		mStartTime = startTime;
	}
	
	public void setNToSkip(final String nToSkip)
	{
		mNToSkip = nToSkip;
	}
	
	public int getEndTime()
	{
		return mEndTime;
		
	}
	
	public int getStartTime()
	{
		return mStartTime;
	}
	
	public String getNToSkip()
	{
		return mNToSkip;
	}

	public boolean isFetchingStoredIms() 
	{
		return mFetchingStoredIms; 
	}
	
	public void setFetchingStoredIms(final boolean fetchingStoredIms) 
	{
		mFetchingStoredIms = fetchingStoredIms;
	}

	public void updateConversationBubbles()
	{
		if( Globals.tracing() )
		{
			Log.d("aim", "Conversation#updateConversationBubbles() calling buildBubbleList()" );
		}
		buildBubbleList();

		if( lastBubble != null ){
			addBubble( lastBubble);
			lastBubble = null;
		}

		updateTimestampSeparatorBubbles();
		
		if( getLastBubble() != null ){
			getLastBubble().updateLastSendMessage();
		}
	}

	public boolean isInHistory( final IMServIM im ) 
	{
		boolean inHistory = false;
		// IMs with a null or empty msg id are never treated as duplicates. On a match, the stored
		// copy takes the new copy's text and URL info where its own are empty.
		if( im != null && !StringUtil.isNullOrEmpty(im.getMsgID()))
		{
			final Iterator<IMServIM> it = mIMservIMHistory.iterator();
			while(it.hasNext())
			{
				final IMServIM curItem = it.next();
				if( curItem != null && curItem.getMsgID() != null && curItem.getMsgID().equals(im.getMsgID()) )
				{
					inHistory = true;
					// fill in missing message text and URL info from the duplicate
					if(StringUtil.isNullOrEmpty(curItem.getMessage())){
						curItem.setMessage(im.getMessage());
					}
					if(StringUtil.isNullOrEmpty(curItem.getURLInfo())){						
						curItem.setURLInfo(im.getURLInfo());
					}
					break;
				}
			}
		}
		return inHistory;
	}	

	public int getOldBubbleIndex()
	{
		return mOldBubbleIndex;
	}
	
	public void incrementOldBubbleIndex(final int increment)
	{
		mOldBubbleIndex += increment;
	}



	public boolean isMoreLocalStoredHistoryMessages()
	{
		return mMoreLocalStoredHistoryMessages;
	}
	
	public boolean isMoreLocalStoredHistoryBubbles()
	{	
		return mMoreLocalStoredHistoryBubbles;
	}

	public boolean isMoreLocalStoredHistory()
	{	
		return isMoreLocalStoredHistoryMessages() || isMoreLocalStoredHistoryBubbles();
	}
	
	public void setMoreLocalStoredHistoryMessages(final boolean moreLocalStoredHistory)
	{
		mMoreLocalStoredHistoryMessages = moreLocalStoredHistory;
	}

	public void setMoreLocalStoredHistoryBubbles(final boolean moreLocalStoredHistory)
	{
		mMoreLocalStoredHistoryBubbles = moreLocalStoredHistory;
	}
	
	public boolean isMoreRemotelyStoredHistory()
	{
		return mMoreRemotelyStoredHistory;
	}

	public void setMoreRemotelyStoredHistory(final boolean moreRemotelyStoredHistory)
	{
		mMoreRemotelyStoredHistory = moreRemotelyStoredHistory;
	}

	
	//Fallback value returned by getLastMessageDate() when the history has no usable date.
	public void setLastMessageDate(int lastMessageDate)
	{
		mLastMessageDate = lastMessageDate;
		
	}
	
	public int getLastMessageDate()
	{
		
		if(mIMservIMHistory != null)
		{
			//note that this is assuming that the messages have all been retrieved from the server already so that it can return the most recent date. 
			int lastIndex = mIMservIMHistory.size() - 1;
			if(lastIndex < 0)
			{
				return mLastMessageDate; //index was out of range, so return the old value.
			}
			
			//ignore any offline messages (source 5) that are present because those wouldn't be accurate.
			IMServIM lastIM = mIMservIMHistory.get(lastIndex);
			if(lastIM == null)
			{
				return mLastMessageDate; //didn't have a most recent IM, then return the old value.
			}
			
			// Skips trailing offline IMs (source 5). With sources [1, 2, 5, 5], lastIndex ends at
			// 1 and that IM's date is returned. If every entry is offline, lastIndex reaches -1
			// and the stored fallback is returned.
			while(lastIM.getSource() == 5 && lastIndex >= 0)
			{
				lastIM = mIMservIMHistory.get(lastIndex);
				if(lastIM != null && lastIM.getSource() != 5)
				{
					break;
				}
				lastIndex--;
			}
			
			if(lastIndex < 0 || mIMservIMHistory.get(lastIndex).getSource() == 5)
			{
				return mLastMessageDate; //either the list is empty or all of the remaining logs are offline. 
			}
			
			return mIMservIMHistory.get(lastIndex).getDate();
			
		}
		
		return mLastMessageDate; //safe case: as a last resort return the value that was set when the conversation was made.
	}
	
	public ArrayList<ConversationBubble> getSentImFetchedBubbleList() {
		return mSentImFetchedBubbleList;
	}
	
	public void addSentImFetchedBubble(final ConversationBubble im) {
		if (mSentImFetchedBubbleList != null) {
			mSentImFetchedBubbleList.add(im);
		}
	}
	
	/** This is used for when you want to send a picture from a local picture.
	 * 
	 * @return the local image uri
	 */
	public Uri getLocalImageUri()
	{
		return mLocalImageUri;
	}
	
	public void setLocalImageUri(final Uri uri)
	{
		mLocalImageUri = uri;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}
	
	public String getImageThumbnailUrl()
	{
		return mImageThumbnailUrl;
	}
	
	public void setImageThumbnailUrl(final String imageThumbnailUrl)
	{
		mImageThumbnailUrl = imageThumbnailUrl;
	}
	
	public Location getCurrentLocation()
	{
		return mCurrentLocation;
	}
	
	public void setCurrentLocation(final Location currentLocation)
	{
		mCurrentLocation = currentLocation;
	}
	
	public List<GsearchResultData> getSearchResults()
	{
		return mSearchResults;
	}
	
	public void setSearchResults(final List<GsearchResultData> searchResults)
	{
		// Copies into the existing list, so later changes to the caller's list have no effect
		// here; null just clears.
		mSearchResults.clear();
		
		if(searchResults != null)
		{
			mSearchResults.addAll(searchResults);
		}
		
	}
	
	public String getGoogleSearchQuery()
	{
		return mGoogleSearchQuery;
	}
	
	public void setGoogleSearchQuery(final String googleSearchQuery)
	{
		mGoogleSearchQuery = googleSearchQuery;
	}
	
	public boolean getFetchStoreImsInitialized()
	{
		return mFetchStoreImsInitialized;
	}
	
	public void setFetchStoreImsInitialized(boolean fetchStoreImsInitialized)
	{
		mFetchStoreImsInitialized = fetchStoreImsInitialized;
	}
	
	public boolean isMuteSounds()
	{
		return mMuteSounds;
	}
	
	public void setMuteSounds(final boolean value)
	{
		mMuteSounds = value;
	}
	
	public boolean getOffTheRecord() {
		// For IMServ buddies or a missing buddy, off the record is always false and the stored
		// flag is reset.
		if (getBuddy() != null && !getBuddy().isIMServ())
		{
			return mOffTheRecord;
		}
		else
		{
			mOffTheRecord = false;
			return false;
		}
	}

	public void setOffTheRecord(final boolean offTheRecord) {
		if (getBuddy() != null && !getBuddy().isIMServ())
		{
			mOffTheRecord = offTheRecord;
		}
		else
		{
			mOffTheRecord = false;
		}
	}
	
	public void setGroupChatInvite(boolean val)
	{
		mGroupChatInvite=val;
	}
	
	public boolean getGroupChatInvite()
	{
		return mGroupChatInvite;
	}
	public void updateLastMsgSent() 
	{
		if(mBubbleList != null && mBubbleList.size() > 0 ) {
			int size = mBubbleList.size();
			// The last bubble that is not a timestamp or off-the-record separator is the one
			// updated.
			for(int i=size-1; i>=0; i--){
				// skip timestamp (4) and off-the-record (6, 7) separators
				if( mBubbleList.get(i).getSource()  == 4 ||
						mBubbleList.get(i).getSource() == 6 ||
						mBubbleList.get(i).getSource() == 7 ){
					continue;
				}
				mBubbleList.get(i).updateLastSendMessage();
				break;
			}
		}
	}
	
	public void updateOffTheRecordBubbles() 
	{
		// Reconciles the tail of the bubble list with the manager's off-the-record state for this
		// buddy.
		if( mBuddy == null || mBuddy.getUser() == null ){
			return;
		}
		
		boolean isOffTheRecord = mConversationManager.isConversationOffTheRecord(mBuddy);

		ConversationBubble lastBubble = getLastBubble();
		int timeStamp = 0;
		if ( lastBubble != null ){
			final byte lBubbleSource = lastBubble.getSource();
			if( lBubbleSource != 6 && lBubbleSource != 7 ){
				// The state changed since the last real bubble, so a separator is added one second
				// after it.
				if( lastBubble.isOffTheRecord() != isOffTheRecord ){
					timeStamp = lastBubble.getTimestamp() + 1;
					addBubble( new ConversationBubble(this, "", "", !isOffTheRecord ? (byte)7 : (byte)6,
						"", timeStamp ,"",null,null, isOffTheRecord));
				}
			}
			else if(isOffTheRecord && lBubbleSource == 6 ){
			}
			else if(!isOffTheRecord && lBubbleSource == 6 ){
				removeBubble(lastBubble);			
			}
			else if(isOffTheRecord && lBubbleSource == 7 ){
				removeBubble(lastBubble);			
			}			
		}
		else if( isOffTheRecord ){
			// With no bubbles there is no previous timestamp, so the current time in seconds is
			// used.
			timeStamp = (int)(System.currentTimeMillis() / 1000);
			addBubble( new ConversationBubble(this, "", "", (byte)6,
					"", timeStamp ,"",null,null, isOffTheRecord));
		}
	}

	public void setIdle(boolean idle)
	{
		// Trimming and rebuilding happen only on the transition into idle, not on repeated calls.
		if( mIsIdle != idle && idle ){
			while( mIMservIMHistory.size() > MAX_IDLE_HISTORY ){
				// drop the oldest entries from the head
				mIMservIMHistory.remove(0);
			}
			// also need to rebuild bubble list to accommodate messages removed from mIMservIMHistory
			if(Globals.tracing()) Log.d("aim", "Conversation#setIdle() calling buildBubbleList()" );
			buildBubbleList();
		}
		mIsIdle = idle;
		
	}
	
	public boolean isIdle(){
		return false;
	}

	public void clearHistory() {
		mIMservIMHistory.clear();
		resetLastRestoredImTimestamp();
	}
	
	public int getMaxIdleHistorySize(){
		return MAX_IDLE_HISTORY;
	}

	//last timestamp of the IM that has been restored for this conversation
	public void setLastRestoredImTimestamp(int timestamp){
		// Keeps the smallest timestamp seen. Because TIMESTAMP_NOT_SET is Integer.MAX_VALUE, the
		// first smaller value always replaces it.
		if ( mLastRestoredImTimestamp > timestamp)
			mLastRestoredImTimestamp = timestamp;
	}

	//timestamp of the last restored message (oldest)
	public int getLastRestoredImTimestamp(){
		return mLastRestoredImTimestamp;
	}

	public void resetLastRestoredImTimestamp(){
		mLastRestoredImTimestamp = TIMESTAMP_NOT_SET;
	}
	
	/**
	 * erases the conversation and leaves only the last IM
	 */
	public void reset(){
		synchronized (mIMservIMHistory) 
		{
			// Only the newest IM, the tail of the sorted list, survives. The rebuild runs under
			// the same lock so no IM is added in between.
			while( mIMservIMHistory.size() > 1 ){
				mIMservIMHistory.remove(0);
			}
			// also need to rebuild bubble list to accommodate messages removed from mIMservIMHistory
			buildBubbleList();
		}
	}

}
