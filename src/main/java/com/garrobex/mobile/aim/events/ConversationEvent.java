/*
 * Parses a conversation-list payload into a map of Conversation entries keyed by IMServ id,
 * falling back to aim id. Each Conversation parses its lastIM twice: once into a ConversationIM of
 * raw fields, and once into an IMServIM whose sender is compared with the current session's aim
 * id. It then back-fills the IMServIM's metadata from the ConversationIM. Entries with neither key
 * are dropped, and a later entry with the same key replaces an earlier one.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.IMServIM;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationEvent extends BaseEvent {
    //operations on conversations
    public static final String OPERATION_LIST = "list";
    public static final String OPERATION_ADD = "add";
    public static final String OPERATION_UPDATE = "update";
    public static final String OPERATION_DELETE = "delete";
    //message fields
    public static final String SENDER = "sender";
    public static final String TIMESTAMP = "timestamp";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_ID = "msgId";
    public static final String PARENT_MESSAGE_ID = "parentMsgId";
    public static final String META_DATA_TYPE = "metaDataType";
    public static final String META_DATA = "metaData";
    public static final String URL_INFO = "urlInfo";

    public static class ConversationIM
    {
        public String message;
        public String msgId;
        public String metadata;
        public String metadataType;
        public String urlInfo;
        public boolean sent;
        public boolean isRead;
        public int timestamp;

        /**
         * Missing string keys become "", and missing numbers or flags become 0 or false. A null
         * object leaves the strings null.
         */
        public ConversationIM(JSONObject jsonObj){
            if(null != jsonObj){
                this.message = jsonObj.optString("message");
                this.msgId = jsonObj.optString("msgId");
                this.metadata = jsonObj.optString("metadata");
                this.metadataType = jsonObj.optString("metadataType");
                this.urlInfo = jsonObj.optString("urlInfo");
                this.sent = jsonObj.optBoolean("sent");
                this.isRead = jsonObj.optBoolean("isRead");
                this.timestamp = jsonObj.optInt("timestamp");
            }
        }
    }
    //conversation as struct
    public static class Conversation
    {
        public String aimId;
        public String imserv;
        public String displayId;
        public int lastRead;
        public boolean active;
        public boolean focus;
        public String lastReadMsgId;
        public int unreadCount;
        public boolean manyUnread;
        public ConversationIM lastIM;
        public IMServIM miM = null;

        public Conversation(JSONObject jsonObj){
            if(null != jsonObj){
                this.displayId = jsonObj.optString("displayId");
                // Strips one pair of enclosing brackets: "[team]" becomes "team", while "[team" is
                // kept as is. optString gives "" rather than null for a missing key, so startsWith
                // always has a string.
                if(this.displayId.startsWith("[") && this.displayId.endsWith("]"))
                    this.displayId = this.displayId.substring(1, this.displayId.length() - 1);

                this.aimId = jsonObj.optString("aimId");
                this.imserv = jsonObj.optString("imserv");
                // lastIM is non-null even when the payload has no lastIM object; its strings are
                // then null, and miM is null.
                this.lastIM = new ConversationIM(jsonObj.optJSONObject("lastIM"));
                this.miM = createIMServIM(jsonObj.optJSONObject("lastIM"));
                //fill missing metadata of the IMServIM from the lastIM fields
                if(null != miM && null != lastIM){
                    if(StringUtil.isNullOrEmpty(miM.getMetaData()) && !StringUtil.isNullOrEmpty(lastIM.metadata))
                        miM.setMetaData(lastIM.metadata);

                    if(StringUtil.isNullOrEmpty(miM.getMetaDataType()) && !StringUtil.isNullOrEmpty(lastIM.metadataType))
                        miM.setMetaDataType(lastIM.metadataType);
                }
                this.lastReadMsgId = jsonObj.optString("lastReadMsgId");
                this.unreadCount = jsonObj.optInt("unreadCount");
                this.lastRead = jsonObj.optInt("lastRead");
                this.manyUnread = jsonObj.optBoolean("manyUnread");
                this.active = jsonObj.optBoolean("active");
                this.focus = jsonObj.optBoolean("focus");
            }
        }
    }
    //operation value
    private String mOperation;
    private int totalUnreadCount;
    //conversation list
    private HashMap<String, Conversation> mConversations = new HashMap<String, Conversation>();

    public String getOperation(){
        return this.mOperation;
    }

    public int getTotalUnreadCount(){
        return this.totalUnreadCount;
    }

    public int getConversationCount(){
        return (null != this.mConversations) ? this.mConversations.size() : 0;
    }

    /**
     * Walks the HashMap's values, so conversations come back in no defined order rather than
     * payload order.
     */
    public Iterator<Conversation> getIterator(){
        return (null != this.mConversations) ? this.mConversations.values().iterator() : null;
    }
    
    /**
     * Gives null for any absent string key and 0 for a missing timestamp, and returns null for a
     * null object. For a non-null object it first reads the current user's aim id from the global
     * session, so that session and its user info must already exist.
     */
    private static IMServIM createIMServIM(JSONObject messageObj){
        IMServIM im = null;
        if(null != messageObj){
            //check it if it related to current user
            final String userAimId = Globals.getSession().getMyInfo().getAimId();
            im = new IMServIM();
            im.setSender(messageObj.optString(SENDER, null));
            im.setDate(messageObj.optInt(TIMESTAMP));
            im.setMessage(messageObj.optString(MESSAGE, null));
            im.setMsgID(messageObj.optString(MESSAGE_ID, null));
            im.setParentMsgId(messageObj.optString(PARENT_MESSAGE_ID, null));
            im.setMetaDataType(messageObj.optString(META_DATA_TYPE, null));
            im.setMetaData(messageObj.optString(META_DATA, null));
            im.setURLInfo(messageObj.optString(URL_INFO, null));
            // IMServ source: 1 when sent by the current user, 2 otherwise
            im.setSource((im.getSender() != null && im.getSender().equals(userAimId)) ? (byte)1 : (byte)2);
        }
        return im;
    }

    public ConversationEvent(JSONObject jsonObj) {
        //get main data node
        if(null != jsonObj){
            JSONObject conversationEventData = jsonObj;
            if(null != conversationEventData){
                this.mOperation = conversationEventData.optString("operation");
                this.totalUnreadCount = conversationEventData.optInt("totalUnreadCount");
                // A missing or non-array "conversations" leaves the map empty, so the count is 0.
                JSONArray conversationsArray = conversationEventData.optJSONArray("conversations");
                if(null != conversationsArray){
                    final int len = conversationsArray.length();
                    for(int i = 0; i < len; i++){
                        try {
                            final JSONObject conversationObj = conversationsArray.getJSONObject(i);
                            if(null != conversationObj){
                                final Conversation conv = new Conversation(conversationObj);
                                // Imserv "g1" with aim id "u1" files under "g1". An empty imserv
                                // files under "u1". With both empty, the entry is skipped.
                                final String imserv = (!StringUtil.isNullOrEmpty(conv.imserv)) ? conv.imserv : conv.aimId;
                                if(!StringUtil.isNullOrEmpty(imserv)){
                                    this.mConversations.put(imserv, conv);
                                }
                            }
                        }catch (JSONException ex){
                            // A non-object element is printed and skipped, and the loop goes on.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
