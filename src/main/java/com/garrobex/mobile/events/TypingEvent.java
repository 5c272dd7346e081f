/*
 * Carries a typing notification being sent, its send result or one received, with a typing status
 * string and an aimId that are fixed at construction since no setters exist.
 */
package com.garrobex.mobile.events;

/**
 *  Typing event
 */
public class TypingEvent extends BaseEvent{
    public static final String TYPING_STATUS_SENDING = "typingStatusSending";
    public static final String TYPING_STATUS_SEND_RESULT = "typingStatusSendResult";
    public static final String TYPING_STATUS_RECEIVED = "typingStatusReceived";


    /**
     * Stored as given; nothing here limits it to particular values.
     */
    private String mTypingStatus;
    private String mAimId;

    public TypingEvent(String type, String typingStatus, String aimId, int statusCode, String statusText, int statusDetailCode) {
        super(type, statusCode, statusText, statusDetailCode);

        mTypingStatus = typingStatus;
        mAimId = aimId;
    }

    public String getTypingStatus() {
        return mTypingStatus;
    }

    public String getAimId() {
        return mAimId;
    }
}
