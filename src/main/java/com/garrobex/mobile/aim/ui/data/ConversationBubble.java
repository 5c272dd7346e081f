/*
 * Represents one chat bubble: an ordered list of Message entries plus sender, source kind,
 * timestamp, metadata flags and sending state. The constructor and append turn text and metadata
 * into a Message and then refresh the owning Conversation's last-message preview from the newest
 * entry. sendMessage builds or reuses a SendIM transaction, finds or adds the buddy through the
 * buddy list manager, passes both to the conversation manager and marks the bubble in progress.
 * cancelSendMessage cancels that transaction and marks it stopped, and the isMessage* checks read
 * the resulting status.
 */
package com.garrobex.mobile.aim.ui.data;

import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.IM;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.transactions.SendIM;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.TimestampManager;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class ConversationBubble {

    /**
     * Byte codes for who or what produced the bubble; the value is stored as given by the
     * constructor or setSource.
     */
    public static final byte SOURCE_NONE = 0;

    public static final byte SOURCE_USER = 1;

    public static final byte SOURCE_BUDDY = 2;

    public static final byte SOURCE_SYSTEM = 3;

    public static final byte SOURCE_SEPARATOR = 4;
    
    public static final byte SOURCE_PICNIC_NOTIFICATION = 5;

    public static final byte SOURCE_OFF_THE_RECORD_TOP_DIVIDER = 6;

    public static final byte SOURCE_OFF_THE_RECORD_BOTTOM_DIVIDER = 7;

    /**
     * 2 * 60 gives 120 seconds, so the millisecond form below is 120 * 1000 = 120000.
     */
    public static final long TIMESTAMP_THRESHOLD_SECONDS = 2 * 60; // 2 mins

    // same interval in milliseconds
    public static final long TIMESTAMP_THRESHOLD = TIMESTAMP_THRESHOLD_SECONDS * 1000;
    
    /**
     * sendMessage sets IN_PROGRESS and cancelSendMessage sets STOP; the other values arrive only
     * through setSendStatus.
     */
    public static final int SEND_STATUS_NONE = 0;
    public static final int SEND_STATUS_SUCCEEDED = 1;
    public static final int SEND_STATUS_IN_QUEUE = 2;
    public static final int SEND_STATUS_IN_PROGRESS = 3;
    public static final int SEND_STATUS_STOP = 4;

    /**
     * sendingStatus is the status of the message that has just been sent out
     */
    private int mSendStatus = SEND_STATUS_NONE;

    /**
     * Messages are kept in append order; the last one feeds the conversation preview, and all of
     * them are joined by getOriginalMessages and getMessageString.
     */
    private ArrayList<Message> mMessageList = new ArrayList<Message>();

    private String mSenderLabel;

    private String mSenderAimID;

    /**
     * Seconds since the epoch, as the constructor's fallback divides currentTimeMillis by 1000;
     * mTime is its formatted form, kept in step by the constructor and setTimestamp.
     */
    private int mTimestamp;

    private String mTime;

    private byte mSource;
    
    private Conversation mConversation;

    private SendIM mSendIMTransaction;

    private String mMessageId;
    
    private String mMetaData;

    private String mMetaDataType;

    private boolean mOffTheRecord;

    /**
     * These three flags describe only the most recently appended message, because each append call
     * overwrites them.
     */
    private boolean mHasImage;
    
    private boolean mHasLocation;
    
    private boolean mHasVoiceNote;

    /**
     * The divider for separator between messages
     */
    private static final String MESSAGE_DIVIDER = "<br/>";

    public ConversationBubble(Conversation c, String message, String name, byte source, String senderAimID, int timestamp,
            String messageId, String metaData, String metaDataType, boolean offTheRecord) {

        // Must be assigned before append runs, since append ends in updateLastSendMessage, which
        // writes the preview into this conversation; a null conversation would throw there.
        mConversation = c;

        mMetaData = metaData;

        mMetaDataType = metaDataType;

        append(message, metaData, metaDataType);

        // A timestamp of zero or less falls back to the current time in whole seconds, truncated
        // to an int.
        if (timestamp > 0)
            mTimestamp = timestamp;
        else
            mTimestamp = (int) (System.currentTimeMillis() / 1000);

        mTime = TimestampManager.getTimeStampSeconds(mTimestamp);

        mSenderLabel = name;

        mSource = source;
        
        if (senderAimID != null)
            mSenderAimID = senderAimID;

        if (messageId != null)
            mMessageId = messageId;

        mOffTheRecord = offTheRecord;

    }

    /**
     * Parses the metadata into an IM.MetaData, builds a Message with the flag false, and records
     * the image, location and voice note flags from it before adding it.
     */
    public void append(String message, String metaData, String metaDataType) {

        IM.MetaData metaDataMsg = IM.getMetaData(metaData, metaDataType);

        Message msg = new Message(message, false, metaDataMsg);

        mHasImage = msg.hasImage();
        
        mHasLocation = msg.hasLocation();
        
        mHasVoiceNote = msg.hasVoiceNote();
        
        // Only a message made purely of emoticons with no image, location or voice note is rebuilt
        // with the second argument set to true.
        if (msg.isEmoticonOnly() && !mHasImage && !mHasLocation  && !mHasVoiceNote) {

            msg = new Message(message, true, metaDataMsg);
        }

        mMessageList.add(msg);

        // update last message sent
        updateLastSendMessage();

    }

    /**
     * Joins the text elements of the last message, each followed by a space, and hands the result
     * to the conversation as its last-sent preview. For example, elements "hi" and "there" give
     * "hi there " (9 chars). With an empty list nothing is set.
     */
    public void updateLastSendMessage()
    {
        if (mMessageList != null && mMessageList.size() > 0) {

            Message lastMsg = mMessageList.get(mMessageList.size() - 1);

            if (lastMsg != null) {
                
                ArrayList<MessageElement> elements = lastMsg.getElementList();

                SpannableStringBuilder sb = new SpannableStringBuilder();

                for (MessageElement elm : elements) {

                    if (elm != null && elm.isText()) {

                        sb.append(elm.getText());
                        sb.append(" ");
                    }
                }

                // For an image or location message, the preview is cut to the first marker
                // characters: with "hi there " and marker 2 it becomes "hi". The marker > -1 and
                // length >= marker checks keep subSequence inside the built text; otherwise the
                // whole text is used.
                if ((lastMsg.hasImage() || lastMsg.hasLocation()) && sb.length() > 0 && lastMsg.getMetaData() != null
                        && lastMsg.getMetaData().marker > -1 && sb.length() >= lastMsg.getMetaData().marker) {
                    mConversation.setLastMsgSent(sb.subSequence(0, lastMsg.getMetaData().marker));
                }
                else
                    mConversation.setLastMsgSent(sb.subSequence(0,sb.length()));
            } else
                mConversation.setLastMsgSent("");
        }
    }

    /**
     * Get the original message by concatenating all the messages in the
     * messageList. Messages are separated by <br/>
     * tag.
     * 
     * @return
     */
    public String getOriginalMessages() {

        // A null or empty original still gets its divider, so positions are kept: messages "a", ""
        // and "c" give "a<br/><br/>c".
        StringBuffer strBuffer = new StringBuffer();

        int count = mMessageList.size();
        for (int i = 0; i < count; i++) {

            Message m = mMessageList.get(i);

            if (m != null && !StringUtil.isNullOrEmpty(m.getOriginalMessage()))
                strBuffer.append(m.getOriginalMessage());
            else
                strBuffer.append("");

            // append MESSAGE_DIVIDER for all messages except last one
            if (i != count - 1)
                strBuffer.append(MESSAGE_DIVIDER);
        }

        return strBuffer.toString();

    }

    public boolean hasImage()
    {
    	return mHasImage;
    }
    
    public boolean hasLocation()
    {
        return mHasLocation;
    }
 
    public boolean hasVoiceNote()
    {
        return mHasVoiceNote;
    }
    
    
    public String getSenderLabel() {
        return mSenderLabel;
    }

    public String getTime() {
        return mTime;
    }

    public int getTimestamp() {
        return mTimestamp;
    }

    public String getRelativeTimestamp() {
        return TimestampManager.getShortRelativeTimestamp(mTimestamp);
    }
    
    public void setTimestamp(int timestamp){
       
        mTimestamp = timestamp;
        mTime = TimestampManager.getTimeStampSeconds(mTimestamp);
    }

    public byte getSource() {
        return mSource;
    }

    public void setSource(byte source)
    {
        mSource = source;
    }
    
    /**
     * Returns the live list, so a caller's changes affect this bubble, and the preview is not
     * refreshed for them.
     */
    public final ArrayList<Message> getMessageList() {
        return mMessageList;
    }

    public Conversation getConversation() {
        return mConversation;
    }
    
    public String getSenderAimID()
    {
        return mSenderAimID;
    }
    
    public void setSendIMTransaction(SendIM sendIMTransaction)
    {
        mSendIMTransaction = sendIMTransaction;
    }
    
    public SendIM getSendIMTransaction()
    {
        return mSendIMTransaction;
    }
    
    public void setSendStatus(int sendStatus)
    {
        mSendStatus = sendStatus;
    }
    
    public int getSendStatus()
    {
        return mSendStatus;
    }
    
    public boolean isMessageInQueue()
    {
        return mSendStatus == SEND_STATUS_IN_QUEUE;
    }
    
    public boolean isMessageInProgress()
    {
        return mSendStatus == SEND_STATUS_IN_PROGRESS;
    }

    public boolean isMessageStopped()
    {
        return mSendStatus == SEND_STATUS_STOP;
    }
    
    public boolean isMessageSucceeded()
    {
        return mSendStatus == SEND_STATUS_SUCCEEDED;
    }
    
    /**
     * Acts only when a transaction exists; without one the status stays as it was and no toast is
     * shown.
     */
    public void cancelSendMessage()
    {
        if (mSendIMTransaction != null) {
            mSendIMTransaction.cancel();
            mSendStatus = SEND_STATUS_STOP;
            Toast toast = Toast.makeText(Globals.sContext, R.string.remove_message_toast, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
    public void sendMessage()
    {
        ConversationManager cm = Globals.getSession().getConversationManager();

        // The first send builds the transaction from the joined message string and the current
        // metadata. A later send reuses it and only resets isExecuting to false.
        if (mSendIMTransaction == null) {
        	
            String lbl = mConversation.getBuddy().getAimId();

            String uniqueId = mConversation.getBuddy().getUniqueId();

            mSendIMTransaction = new SendIM(lbl, getMessageString(), false, new ConversationManager.SendIMListener(this,
                    uniqueId), mMetaData, mMetaDataType);
        } else
            mSendIMTransaction.isExecuting = false;

        UserProxy buddy = null;

        BuddyListManager blm = Globals.getSession().getBuddyListManager();

        BuddyListProxy buddyList = blm.getBuddyList();

        // The buddy is looked up by the transaction's name; if there is no buddy list or no match,
        // an unknown buddy is added so sendIM always receives one.
        if (buddyList != null)
            buddy = buddyList.getUser(mSendIMTransaction.getBubbyName());

        if (buddy == null) {
            buddy = blm.addUnknownBuddy(mSendIMTransaction.getBubbyName());
        }

        cm.sendIM(mSendIMTransaction, this, buddy);
        // The status becomes IN_PROGRESS only after the transaction has been handed to the
        // conversation manager.
        mSendStatus = SEND_STATUS_IN_PROGRESS;

    }
    
    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageID(String messageId) {
        mMessageId = messageId;
    }

    /**
     * Each original message is followed by a space, so a single "hi" yields "hi " with the
     * trailing space kept.
     */
    public String getMessageString() {
        StringBuffer msgBuffer = new StringBuffer();

        for (Message msg : mMessageList) {
            msgBuffer.append(msg.getOriginalMessage());
            msgBuffer.append(" ");
        }

        return msgBuffer.toString();
    }
    
    public String getSeparatorText() 
    {
        // The seconds value is widened to long before multiplying, because 1000000000 * 1000 would
        // overflow an int, whose maximum is 2147483647.
        long timeInMillis = (long)this.mTimestamp*1000;
        return AIMUtils.formatMediumDate(new Date(timeInMillis));
    }

    public String getMetaData() {
        return mMetaData;
    }

    public String getMetaDataType() {
        return mMetaDataType;
    }

    public void setMetaData(String metaData) {
        this.mMetaData = metaData;
    }

    public void setMetaDataType(String metaDataType) {
        this.mMetaDataType = metaDataType;
    }

    public boolean isOffTheRecord() {
        return mOffTheRecord;
    }

    public void setOffTheRecord(boolean isOffTheRecord) {
        this.mOffTheRecord = isOffTheRecord;
    }
}
