/*
 * Message record for IM-serv conversations, built from a ConversationBubble or an IM. It holds
 * sender, text, ids, metadata, a source byte and an off-the-record flag. Both conversion
 * constructors delegate to the field constructor, which leaves string fields null when given null
 * or empty values. The IM path then fills a missing sender and marks messages from the session
 * user with source 1.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.ConversationBubble;
import com.garrobex.mobile.core.util.StringUtil;

public class IMServIM {

    private String mMsgID;

    private String mSender;

    /**
     * Read from Globals once per instance. Field initializers run before any constructor body, so
     * the IM constructor compares against the session that is current at creation.
     */
    private Session mSession = Globals.getSession();

    private int mDate;

    private long mDateLong;

    private String mMessage;

    private byte mSource;

    private String mParentMsgId;

    private String mMetaDataType;

    private String mMetaData;

    private boolean mOffTheRecord;

    private String mURLInfo;

    public IMServIM() {

    }

    /**
     * A string is stored only if it is non-empty, so "" and null both leave the field null; e.g.
     * an Id of "" gives a null parent id. Date and source are always copied.
     */
    public IMServIM(String sender, String message, String msgID, int date, byte source,
            String Id, String type, String data, String urlInfo) {
        if (!StringUtil.isNullOrEmpty(sender)){
        mSender = sender;
        }
        mDate = date;
        if (!StringUtil.isNullOrEmpty(message)){
            mMessage = message;
        }
        if (!StringUtil.isNullOrEmpty(msgID)){
        mMsgID = msgID;
        }
        if (!StringUtil.isNullOrEmpty(Id)){
        mParentMsgId = Id;
        }
        if (!StringUtil.isNullOrEmpty(type)){
        mMetaDataType = type;
        }
        if (!StringUtil.isNullOrEmpty(data)){
        mMetaData = data;
        }
        if (!StringUtil.isNullOrEmpty(urlInfo)){
        mURLInfo = urlInfo;
        }
        mSource = source;
    }

    /**
     * Passes "" for parent id and URL info, which the guards turn into null. The off-the-record
     * flag is copied afterwards because the delegate has no parameter for it.
     */
    public IMServIM(ConversationBubble cb) {
        this(cb.getSenderAimID(), cb.getOriginalMessages(), cb.getMessageId(),
                cb.getTimestamp(), cb.getSource(), "", cb.getMetaDataType(), cb
                        .getMetaData(), "");
        mOffTheRecord = cb.isOffTheRecord();
    }

    /**
     * Source starts as 5 for picnic notifications and 2 otherwise. A non-notification from the
     * session user ends as 1: it gets 2 from delegation, then 1 below.
     */
    public IMServIM(IM im) {
        this(im.getSenderAimID(), im.getMessage(), im.getMessageID(), im
                .getTimestampSeconds(), (im.isPicnicNotification()) ? (byte) 5
                : (byte) 2, im.getParentMessageID(), im.getMetaDataType(), im
                .getMetaData(), "");
        // Falls back to the sender's unique id when no sender AIM id was supplied.
        if (StringUtil.isNullOrEmpty(mSender)) {
            mSender = im.getSender().getUniqueId();
        }
        // set message source to myself when the session user is the sender
        User user = (mSession != null) ? mSession.getUser() : null;
        String userId = (null != user) ? user.getUniqueId() : null;

        // Picnic notifications keep source 5 even when the session user sent them. A null session
        // or user skips the override.
        if (!im.isPicnicNotification()
                && !StringUtil.isNullOrEmpty(mSender)
                && !StringUtil.isNullOrEmpty(userId)
                && userId.equals(mSender)) {
            setSource((byte) 1);
        }
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    /**
     * Holds whole seconds as passed in; the IM constructor supplies them from getTimestampSeconds.
     */
    public int getDate() {
        return mDate;
    }

    public long getDateLong() {
        return mDateLong;
    }

    public void setDate(int date) {
        mDate = date;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMsgID() {
        return mMsgID;
    }

    public void setMsgID(String msgID) {
        mMsgID = msgID;
    }

    public String getURLInfo() {
        return mURLInfo;
    }

    public void setURLInfo(String urlInfo) {
        mURLInfo = urlInfo;
    }

    public void setParentMsgId(String Id) {
        mParentMsgId = Id;
    }

    public void setMetaDataType(String type) {
        mMetaDataType = type;
    }

    public void setMetaData(String data) {
        mMetaData = data;
    }

    public String getParentMsgId() {
        return mParentMsgId;
    }

    public String getMetaDataType() {
        return mMetaDataType;
    }

    public String getMetaData() {
        return mMetaData;
    }

    public byte getSource() {
        return mSource;
    }

    public void setSource(byte source) {
        mSource = source;
    }

    public boolean isOffTheRecord() {
        return mOffTheRecord;
    }

    public void setOffTheRecord(boolean offtherecord) {
        mOffTheRecord = offtherecord;
    }

}
