/*
 * Restores one page of locally stored messages into a Conversation. The Conversation is passed in
 * as the cookie and the rows come from the given cursor. doInBackground skips rows dated after the
 * conversation's last restored timestamp. It then copies up to 16 rows into IMServIM objects in
 * mIMServIMList, records whether more local history remains, and closes the cursor. onPostExecute
 * runs afterwards on the UI thread and adds the collected messages to the conversation. It moves
 * the restore point to the date of the last message added, refreshes the bubbles, and notifies the
 * listener.
 */
package com.garrobex.mobile.aim.models;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.IMServIM;
import com.garrobex.mobile.aim.ui.data.Conversation;

import java.util.ArrayList;
import java.util.List;

/* package access */class RestoreConversationMessages extends AsyncTask<Void, Void, Void>{

	/**
	 * Filled only by doInBackground and read only by onPostExecute, which runs after it.
	 */
	private List<IMServIM>				mIMServIMList	= new ArrayList<IMServIM>();

	private Cursor						mCursor			= null;
	private Object						mCookie			= null;
	private RestoreConversationMessages.Listener mListener = null;
	
	/**
	 * When the cookie is a Conversation, doInBackground closes this cursor on every path.
	 */
	RestoreConversationMessages(Cursor cursor, Object cookie, RestoreConversationMessages.Listener listener){
		mCursor = cursor;
		mCookie = cookie;
		mListener = listener;
	}

	@Override
	protected Void doInBackground( Void... params ){

		// For any other cookie nothing is read, and the list stays empty.
		if (mCookie != null && mCookie instanceof Conversation)
		{
			Conversation conversation = (Conversation) mCookie;
	        if( mCursor.moveToFirst() ){
				
				// getColumnIndex returns -1 for an absent column, so each field below then keeps
				// its default value.
				int senderAimIdColumn = mCursor.getColumnIndex("sender_aim_id");
				int messageColumn = mCursor.getColumnIndex("message");
				int messageIdColumn = mCursor.getColumnIndex("message_id");
				int dateColumn = mCursor.getColumnIndex("date");
				int sourceColumn = mCursor.getColumnIndex("source");
				int parentMsgIdColumn = mCursor.getColumnIndex("parent_msg_id");
				int metaDataTypeColumn = mCursor.getColumnIndex("meta_data_type");
				int metaDataColumn = mCursor.getColumnIndex("meta_data");
				int urlInfoColumn = mCursor.getColumnIndex("url_info");
	        	
				//go until we find a timestamp that is not newer than the oldest one we have
	        	int imTimestamp;
	        	// Stops at the first row whose date is not after the restore point. With a restore
	        	// point of 1000 and row dates 1200, 1100, 1000, 900, the cursor stops on the 1000
	        	// row. A missing date column reads as 0, so it stops on the first row.
	        	do{
	        		imTimestamp = 0;
	        		if (dateColumn != -1){
						imTimestamp = mCursor.getInt(dateColumn);
					}
	        		if (conversation.getLastRestoredImTimestamp() >= imTimestamp){
	        			break;
	        		}
				}
				while( mCursor.moveToNext());

	        	// The loop ran out of rows without finding an old enough date.
	        	if (mCursor.isAfterLast()){
	        		conversation.setMoreLocalStoredHistoryMessages(false); //no more messages to restore locally
	        		mCursor.close();
	    			return null; //no more messages to add
	        	}
	        	
					int nToGet = 16; //how many messages to try to restore
					boolean bMoreMessages;

				do {
						String senderAimId = null;
						String message = null;
						String messageId = null;
						int date = 0;
						// Used when the source column is absent; Byte.parseByte throws
						// NumberFormatException on text that is not a number from -128 to 127.
						byte sourceByte = -128;
						String parentMsgId = null;
						String metaDataType = null;
						String metaData = null;
						String urlInfo = null;
						IMServIM imServIM;
						
						if (senderAimIdColumn != -1){
							senderAimId = mCursor.getString(senderAimIdColumn);
						}
						if (messageColumn != -1){
							message = mCursor.getString(messageColumn);
						}
						if (messageIdColumn != -1){
							messageId = mCursor.getString(messageIdColumn);
						}
						if (dateColumn != -1){
							date = mCursor.getInt(dateColumn);
						}
						if (sourceColumn != -1){
							sourceByte = Byte.parseByte(mCursor.getString(sourceColumn));
						}
						if (parentMsgIdColumn != -1){
							parentMsgId = mCursor.getString(parentMsgIdColumn);
						}
						if (metaDataTypeColumn != -1){
							metaDataType = mCursor.getString(metaDataTypeColumn);
						}
						if (metaDataColumn != -1){
							metaData = mCursor.getString(metaDataColumn);
						}
						if (urlInfoColumn != -1){
							urlInfo = mCursor.getString(urlInfoColumn);
						}
						imServIM = new IMServIM(senderAimId, message, messageId, date, sourceByte, parentMsgId, metaDataType, metaData, urlInfo);
						
						mIMServIMList.add(imServIM);
						
						bMoreMessages = false;
						// Short-circuit order matters here: once the count reaches 0, moveToNext
						// is not called and the cursor stays on the 16th row. Example: with 10
						// qualifying rows, moveToNext fails on the 10th and the cursor is after
						// last. With 16 or more, it is not after last, so more history is assumed.
						if (--nToGet > 0 && mCursor.moveToNext()){
							bMoreMessages = true;
						}
					}
					while(bMoreMessages);
		        	
		        	if (mCursor.isAfterLast()){
		        		conversation.setMoreLocalStoredHistoryMessages(false);
		        	}
		        	else{
		        		//we probably have more messages
		        		conversation.setMoreLocalStoredHistoryMessages(true);
		        	}
	        }
	        else{
	        	// Empty cursor.
	        	conversation.setMoreLocalStoredHistoryMessages(false);
	        }
	        
	        mCursor.close();
	        
		}
    
		return null;
	}

	@Override
	protected void onPostExecute( Void result ){	
			Conversation conv = (Conversation) mCookie;
			IMServIM im = null;
					for (int i = 0; i < mIMServIMList.size(); ++i) {
						im = mIMServIMList.get(i);
						conv.addIMServIM(im);
					}
					if (im != null) {
						conv.setLastRestoredImTimestamp(im.getDate());
					}

					if (Globals.tracing())
						Log.i("aim", "ConversationManager#RestoreConversationMessages.onPostExecute() calling updateConversationBubbles()");

			conv.updateConversationBubbles();

			if (mListener != null)
			{
				mListener.onCompleted((Conversation) mCookie);
			}

		super.onPostExecute( result );
	}

	/**
	 * Called on the UI thread once the messages are added and the bubbles refreshed.
	 */
	public static interface Listener {
		void onCompleted(Conversation conversation);
	}
}
