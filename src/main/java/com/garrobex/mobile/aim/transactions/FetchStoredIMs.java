/*
 * Fetches one page of stored messages for a conversation, either a group-chat thread or a
 * one-to-one chat, from the chat API. The constructor copies the conversation's paging state (time
 * window and skip token). run marks the conversation as fetching and sends a GET request built
 * from that state. processResponse parses the messages and writes the server's new window and skip
 * token back into the same Conversation. It also decides whether more remote history exists.
 * onResponseComplete clears the fetching flag and passes the list to the listener, so the
 * Conversation is shared, mutable state across all three steps.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.StoredIMsList;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchStoredIMs extends AsyncTransaction {

    public interface Listener {
        void onCompleted(Conversation conversation, StoredIMsList parser);
    }

    public static final int DEFAULT_N_TO_GET = 15;
    public static final int FIRST_CALL_N_TO_GET = 15;

    public static final int TYPE_IMSERV = 1;
    public static final int TYPE_CHAT = 2;

    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String N_TO_SKIP = "nToSkip";
    private static final String GET_IMSERVS_METHOD = "fetchStoredIMs";
    /**
     * Built once when the class loads, so the base chat URL is read a single time and later
     * changes to it are not seen here.
     */
    private static final String GET_IMSERVS_URL = Session.getBaseChatApiUrl() + GET_IMSERVS_METHOD;

    private String mIMservId;
    private String mAimId;
    private String mLastMessageId;

    private int mType;
    private int mNToGet;
    private String mNToSkip;
    private int mStartTime;
    private int mEndTime;

    private Listener mListener;

    private String mSortOrderType = "descendingDate";

    private StoredIMsList mStoredIMList;

    private Conversation mConversationReference;

    public FetchStoredIMs(Conversation conversation, User user, int type, int nToGet, Listener listener) {
        mConversationReference = conversation;

        // Only one id is filled in: TYPE_IMSERV reads the group-chat id, and any other type value
        // reads the aim id, leaving the other field null.
        if (type == TYPE_IMSERV) {
            mIMservId = user.getImServID();
        }
        else {
            mAimId = user.getAimId();
        }

        mType = type;
        mListener = listener;

        // The paging state is copied here, so changes made to the conversation after construction
        // but before run are not sent.
        mEndTime = conversation.getEndTime();
        mStartTime = conversation.getStartTime();
        mNToSkip = conversation.getNToSkip();

        mNToGet = nToGet;
    }

    public String run() throws IOException, NoSuchAlgorithmException {
        mConversationReference.setFetchingStoredIms(true);
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + mSession.getSessionId());
        requestURLParams.append("&f=json");
        requestURLParams.append("&nToGet=" + mNToGet);
        requestURLParams.append("&type=" + mType);
        requestURLParams.append("&sortOrder=" + mSortOrderType);

        // A window is sent only when both bounds are positive; if either is 0, as on a first fetch
        // with no stored window, the request instead asks for the last 30 days.
        if (mStartTime > 0 && mEndTime > 0) {
            requestURLParams.append("&" + START_TIME + "=" + mStartTime);
            requestURLParams.append("&" + END_TIME + "=" + mEndTime);
        }
        else {
            requestURLParams.append("&days=30");
        }
        // A parent message id, when set, takes the place of the recipient parameter rather than
        // being sent with it.
        if (!StringUtil.isNullOrEmpty(mLastMessageId)) {
            requestURLParams.append("&parentMsgId=" + mLastMessageId);
        }
        else {
            // For example, type 2 (TYPE_CHAT) sends the aim id here, while type 1 sends the
            // group-chat id.
            requestURLParams.append("&to=" + (mType == TYPE_IMSERV ? mIMservId : mAimId));
        }
        // The skip token is sent only when it is non-empty and does not start with '-': "20" is
        // sent, while "-1" is left out.
        if (!StringUtil.isNullOrEmpty(mNToSkip) && mNToSkip.length() > 0 && mNToSkip.charAt(0) != '-') {
            requestURLParams.append("&" + N_TO_SKIP + "=" + mNToSkip);
        }

        return executeGetRequest(GET_IMSERVS_URL + "?" + requestURLParams.toString());
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
            JSONException {
        // The base class parses the response and sets mError and mResponseObject, which every
        // later check depends on.
        super.processResponse(response);
        if (mError == null) {
            if (mResponseObject != null) {
                JSONObject data = mResponseObject.optJSONObject("data");
                if (data != null) {
                    if (data.has("msgs")) {
                        mStoredIMList = new StoredIMsList(data);
                    }

                    // optInt gives 0 and optString gives an empty string when a key is absent, so
                    // the positive and non-empty checks below leave the conversation's stored
                    // values unchanged in that case.
                    int endTime = data.optInt(END_TIME);
                    int startTime = data.optInt(START_TIME);
                    String nToSkip = data.optString(N_TO_SKIP);

                    if (mConversationReference != null) {
                        if (endTime > 0) {
                            mConversationReference.setEndTime(endTime);
                        }

                        if (startTime > 0) {
                            mConversationReference.setStartTime(startTime);
                        }

                        // An exception from setting the skip token is printed and swallowed, so
                        // the history check below still runs.
                        try {
                            if (!StringUtil.isNullOrEmpty(nToSkip)) {
                                mConversationReference.setNToSkip(nToSkip);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mStoredIMList != null && mStoredIMList.getStoredIMs() != null) {
                            // This check runs only when the reply carried no time window. For
                            // example, 10 messages against a request for 15, or an archive flag of
                            // 0, means no more history is offered.
                            if (startTime == 0 && endTime == 0) {
                                if (mStoredIMList.getStoredIMs().size() < mNToGet
                                        || mConversationReference.getBuddy().getUser().isConversationArchiveEnabled() == 0) {
                                    mConversationReference.setMoreRemotelyStoredHistory(false);
                                }
                            }
                        }
                    }
                }
            }

            // A successful reply with no "msgs" key, or no data, ends paging and yields an empty
            // list. On a server error the list stays null, and the listener receives null.
            if (mStoredIMList == null) {
                mConversationReference.setMoreRemotelyStoredHistory(false);
                mStoredIMList = new StoredIMsList();
            }
        }
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);

        // Cleared even on cancellation, pairing with the flag set at the start of run so the
        // conversation is not left marked as fetching.
        mConversationReference.setFetchingStoredIms(false);

        if (!cancelled) {
            if (mListener != null && mConversationReference != null) {
                mListener.onCompleted(mConversationReference, mStoredIMList);
            }
        }
    }
}
