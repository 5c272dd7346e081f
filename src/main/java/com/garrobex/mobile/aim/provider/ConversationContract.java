/*
 * Defines the authority, path segments, column names and MIME types that the provider and its
 * clients share. Each table class builds its CONTENT_URI from the authority and its path.
 * buildUriForItem appends a numeric id, matching the "/#" patterns the provider registers.
 */
package com.garrobex.mobile.aim.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class ConversationContract {
    public static final String CONTENT_AUTHORITY = "com.garrobex.mobile.aim.conversation";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_CONVERSATIONS = "conversations";
    public static final String PATH_BUBBLES = "conversation_bubbles";
    public static final String PATH_MESSAGES = "conversation_messages";

    public interface ConversationsColumns
    {
        /**
         * The provider scans selection text for these exact column names to find or rewrite a
         * conversation's login/recipient pair.
         */
        public static final String LOGIN_AIM_ID = "login_aim_id";
        public static final String LOGIN_AIM_ID_OLD = "login_aimid";
        public static final String TO_AIM_ID_OLD = "to_aimid";
        public static final String TO_UNIQUE_ID = "to_unique_id";
    }

    public interface ConversationBubblesColumns
    {
        public static final String SENDER_LABEL = "sender_label";
        public static final String CONVERSATION_ID_OLD = "conversation_id";
        /**
         * Holds a conversations _id; the provider's rewrite turns a login/recipient condition into
         * a condition on this column.
         */
        public static final String CID = "cid";
        public static final String BUBBLE_ID = "bubble_id";
        public static final String MESSAGE = "message";
        public static final String SOURCE = "source";
        public static final String TIMESTAMP = "timestamp";
    }

    public interface ConversationMessagesColumns
    {
        String MESSAGE_ID = "message_id";
        String PARENT_MSG_ID = "parent_msg_id";
        /**
         * Set by the provider's insert to the decimal string of the matching conversation _id.
         */
        String CID = "cid";
        String MESSAGE = "message";
        String SENDER_AIM_ID = "sender_aim_id";
        String SOURCE = "source";
        String IS_SENT = "is_sent";
        String DATE = "date";
        String META_DATA = "meta_data";
        String META_DATA_TYPE = "meta_data_type";
        String URL_INFO = "url_info";
    }

    public static class Conversations implements ConversationsColumns, BaseColumns {
        /**
         * The directory type is returned by getType for the collection URI; CONTENT_TYPE_ITEM is
         * returned for a single row.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aim.conversations";
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aim.conversation";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CONVERSATIONS).build();

        public static Uri buildUriForItem(int _id) {
            return CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
        }
    }

    public static class ConversationMessages implements ConversationMessagesColumns, BaseColumns {
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aim.conversation_messages";
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aim.conversation_message";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES).build();

        public static Uri buildUriForItem(int _id) {
            // Builds the single-message URI that the provider's insert returns for a new message.
            return CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
        }
    }

    public static class ConversationBubbles implements ConversationBubblesColumns, BaseColumns {
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aim.conversation_bubbles";
        public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aim.conversation_bubble";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BUBBLES).build();

        public static Uri buildUriForItem(int _id) {
            // Builds the single-bubble URI; the provider resolves it to a conversation_bubbles
            // filter on _id.
            return CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
        }
    }
}
