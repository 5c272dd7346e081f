/*
 * Exposes three SQLite tables, conversations, conversation_bubbles and conversation_messages,
 * through a ContentProvider, turning each URI into a table or a single row by _id through
 * sUriMatcher. query, update and delete go through buildSelection, which picks the table and any
 * item filter, and then add the caller's selection. For bubble and message collections, query
 * reads a view instead when the selection names the login or recipient column. Inserting a message
 * first finds or creates the conversation row for its login/recipient pair and stores that row's
 * _id in cid. For bubbles and messages, update and delete rewrite a login/recipient condition into
 * a cid condition. onCreate must run before any other call, since it creates mOpenHelper.
 */
package com.garrobex.mobile.aim.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.garrobex.mobile.aim.provider.ConversationContract.ConversationBubbles;
import com.garrobex.mobile.aim.provider.ConversationContract.ConversationMessages;
import com.garrobex.mobile.aim.provider.ConversationContract.ConversationMessagesColumns;
import com.garrobex.mobile.aim.provider.ConversationContract.Conversations;
import com.garrobex.mobile.aim.provider.ConversationContract.ConversationsColumns;
import com.garrobex.mobile.aim.utils.SelectionBuilder;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.List;

public final class ConversationContentProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher: odd codes are collection paths, and each even code is
     * the same path followed by a numeric id segment.
     */
    private static final int URI_MATCH_CODE_CONVERSATIONS  = 1;
    private static final int URI_MATCH_CODE_CONVERSATIONS_ITEM  = 2;
    private static final int URI_MATCH_CODE_BUBBLES  = 3;
    private static final int URI_MATCH_CODE_BUBBLES_ITEM  = 4;
    private static final int URI_MATCH_CODE_MESSAGES = 5;
    private static final int URI_MATCH_CODE_MESSAGES_ITEM = 6;

    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Assigned only in onCreate; every other method dereferences it.
     */
    private ConversationDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mOpenHelper = new ConversationDatabase(context);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        boolean hasQueriedCursor = false;
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);

        switch (match)
        {
            // Bubble and message collections read from their views only when the selection text
            // contains either the login or the recipient column name; indexOf is a plain substring
            // test. Otherwise, and for every other code, the table path below is used.
            case URI_MATCH_CODE_BUBBLES:
            case URI_MATCH_CODE_MESSAGES:
                if (!StringUtil.isNullOrEmpty(selection)
                        && (selection.indexOf(ConversationsColumns.LOGIN_AIM_ID) != -1
                              || selection.indexOf(ConversationsColumns.TO_UNIQUE_ID) != -1))
                {
                    hasQueriedCursor = true;
                    SelectionBuilder builder = new SelectionBuilder();
                    String table = "";
                    switch (match)
                    {
                        case URI_MATCH_CODE_BUBBLES:
                            table = "conversation_bubbles_view";
                            break;

                        case URI_MATCH_CODE_MESSAGES:
                            table = "conversation_messages_view";
                            break;
                    }

                    cursor = builder
                        .table(table)
                        .where(selection, selectionArgs)
                        .query(db, projection, sortOrder);
                }
        }

        // buildSelection throws UnsupportedOperationException for an unmatched URI, so unknown
        // URIs fail here rather than returning a null cursor. For item URIs, the caller's
        // selection is added after the _id filter.
        if (hasQueriedCursor == false)
        {
            SelectionBuilder builder = buildSelection(uri);
            cursor = (builder != null ? builder.where(selection, selectionArgs).query(db, projection, sortOrder)
                    : null);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null; // Return null on failure

        // A null uri or values returns null without opening the database.
        if ((uri != null) && (values != null)) {
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final int match = sUriMatcher.match(uri);
            switch (match) {
                case URI_MATCH_CODE_CONVERSATIONS: {
                    // insertOrThrow throws on failure; the new row id is cast to int to build the
                    // item URI, e.g. 42 gives .../conversations/42.
                    long _id = db.insertOrThrow("conversations", null, values);
                    resultUri = Conversations.buildUriForItem((int)_id);
                    break;
                }
                case URI_MATCH_CODE_BUBBLES: {
                    long _id = db.insertOrThrow("conversation_bubbles", null, values);
                    resultUri = ConversationBubbles.buildUriForItem((int)_id);
                    break;
                }
                case URI_MATCH_CODE_MESSAGES: {
                    // insert the message
                    // if the convo id does not exist, create it
                    String loginAimId = values.getAsString(ConversationContract.ConversationsColumns.LOGIN_AIM_ID);
                    // The conversation pair is read from the message's own values.
                    String to = values.getAsString(ConversationContract.ConversationsColumns.TO_UNIQUE_ID);
                    ContentValues cv = new ContentValues();
                    cv.put(ConversationsColumns.LOGIN_AIM_ID, loginAimId);
                    cv.put(ConversationsColumns.TO_UNIQUE_ID, to);
                    int cid = -1;
                    db.beginTransaction();
                    try
                    {
                        String [] args = new String [] { loginAimId, to };
                        // An update that writes the same pair back serves as an existence test: a
                        // count of 0 means no conversation exists for the pair yet.
                        int rowsUpdated = db.update("conversations", cv, ConversationsColumns.LOGIN_AIM_ID + "=? AND " + ConversationsColumns.TO_UNIQUE_ID + "=?", args);
                        if (rowsUpdated == 0)
                        {
                            // db.insert returns -1 on failure, so cid stays -1 and no message is
                            // written below.
                            cid = (int)db.insert("conversations", null, cv);
                        }
                        else
                        {
                            // When the pair exists, the _id of the first matching row becomes the
                            // conversation id.
                            final Cursor c = db.query("conversations", null, ConversationsColumns.LOGIN_AIM_ID + "=? AND " + ConversationsColumns.TO_UNIQUE_ID + "=?", args, null, null, null);
                            if(c != null)
                            {
                                if(c.moveToFirst())
                                {
                                    final int cidColumn = c.getColumnIndex(BaseColumns._ID);
                                    cid = c.getInt(cidColumn);
                                }
                                c.close();
                            }
                        }

                        // The commit is marked only if no exception occurred; endTransaction in
                        // finally rolls back otherwise.
                        db.setTransactionSuccessful();
                    }
                    finally
                    {
                        db.endTransaction();
                    }

                    // The caller's values object is modified: the pair columns are swapped for
                    // cid. For example, pair ("a","b") with conversation _id 7 stores cid "7", and
                    // the new message's item URI is returned.
                    if (cid != -1)
                    {
                        values.remove(ConversationsColumns.LOGIN_AIM_ID);
                        values.remove(ConversationsColumns.TO_UNIQUE_ID);
                        values.put(ConversationMessagesColumns.CID, Integer.toString(cid));

                        long _id = db.insertOrThrow("conversation_messages", null, values);
                        resultUri = ConversationMessages.buildUriForItem((int) _id);
                    }
                    break;
                }

                // Item URIs also land here, since insert accepts only collection paths.
                default: {
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
                }

            }
        }

        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        SelectionBuilder builder = buildSelection(uri);

        // A false result means the pair rewrite found no conversation, so nothing is deleted and 0
        // is returned.
        if (buildWhereClause(uri, builder, db, selection, selectionArgs) && builder != null)
        {
            rowsDeleted = builder.delete(db);
        }

        return rowsDeleted;

    }

    /**
     * Adds the caller's selection to builder and returns whether the write should proceed. It
     * returns false only when builder, db or uri is null, or when the bubble/message pair rewrite
     * finds no conversation.
     */
    private boolean buildWhereClause(Uri uri, SelectionBuilder builder, SQLiteDatabase db, String selection, String [] selectionArgs)
    {
        boolean buildWhereClause = false;

        if (builder != null && db != null && uri != null) {
            final int match = sUriMatcher.match(uri);
            // The conversations table is filtered by the pair columns directly, so the selection
            // passes through unchanged.
            if (match == URI_MATCH_CODE_CONVERSATIONS || match == URI_MATCH_CODE_CONVERSATIONS_ITEM) {
                buildWhereClause = true;
                builder.where(selection, selectionArgs);
            } else if (!StringUtil.isNullOrEmpty(selection)
                    && selection.indexOf(ConversationsColumns.LOGIN_AIM_ID) != -1
                    && selection.indexOf(ConversationsColumns.TO_UNIQUE_ID) != -1
                    && selectionArgs != null
                    && selectionArgs.length >= 2
                    && (match == URI_MATCH_CODE_BUBBLES
                    || match == URI_MATCH_CODE_BUBBLES_ITEM
                    || match == URI_MATCH_CODE_MESSAGES
                    || match == URI_MATCH_CODE_MESSAGES_ITEM)) {
                // replace the login/to pair with the matching conversation id
                String loginAimId = selectionArgs[0];
                // The pair is taken by position: selectionArgs[0] is the login and
                // selectionArgs[1] is the recipient.
                String toUniqueId = selectionArgs[1];

                int cid = getCidHelper(db, loginAimId, toUniqueId);
                if (cid != -1)
                {
                    // Only the exact text "login_aim_id=? AND to_unique_id=?" is replaced, and its
                    // two arguments collapse into one. Example: "login_aim_id=? AND to_unique_id=?
                    // AND is_sent=?" with {"a","b","1"} and cid 7 becomes "cid=? AND is_sent=?"
                    // with {"7","1"}.
                    selection = selection.replace(ConversationsColumns.LOGIN_AIM_ID + "=? AND " + ConversationsColumns.TO_UNIQUE_ID + "=?", ConversationMessagesColumns.CID + "=?");
                    String[] newSelectionArgs = new String [selectionArgs.length - 1];
                    newSelectionArgs[0] = Integer.toString(cid);
                    for (int i = 1; i < newSelectionArgs.length; i++)
                    {
                        newSelectionArgs[i] = selectionArgs[i + 1];
                    }

                    buildWhereClause = true;
                    builder.where(selection, newSelectionArgs);
                }
            } else {
                // Any other selection on bubbles or messages, including one naming only one pair
                // column or with fewer than two arguments, passes through unchanged.
                buildWhereClause = true;
                builder.where(selection, selectionArgs);
            }
        }

        return buildWhereClause;
    }

    /**
     * Returns the _id of the first conversation row matching the pair. It returns -1 when db is
     * null, when either id is null or empty, or when no row matches.
     */
    private int getCidHelper(SQLiteDatabase db, String loginAimId, String toUniqueId)
    {
        int cid = -1;
        if (db != null && !StringUtil.isNullOrEmpty(loginAimId) && !StringUtil.isNullOrEmpty(toUniqueId))
        {
            String [] selArgs = new String [] { loginAimId, toUniqueId };
            final Cursor c = db.query("conversations", null, ConversationsColumns.LOGIN_AIM_ID + "=? AND " + ConversationsColumns.TO_UNIQUE_ID + "=?", selArgs, null, null, null);
            if(c != null)
            {
                if(c.moveToFirst())
                {
                    final int cidColumn = c.getColumnIndex(BaseColumns._ID);
                    cid = c.getInt(cidColumn);
                }
                c.close();
            }
        }

        return cid;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        SelectionBuilder builder = buildSelection(uri);

        // The same rules as delete apply: values are written only when buildWhereClause succeeds;
        // otherwise 0 is returned.
        if (buildWhereClause(uri, builder, db, selection, selectionArgs) && builder != null)
        {
            rowsUpdated = builder.update(db, values);
        }

        return rowsUpdated;
    }

    /**
     * Collection codes select the whole table; item codes add an _id filter taken from the last
     * path segment. An unmatched code, or an item whose id cannot be parsed, throws.
     */
    private SelectionBuilder buildSelection(Uri uri) {
        SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        String selection;
        switch (match) {
            case URI_MATCH_CODE_CONVERSATIONS:
                return builder.table("conversations");
            case URI_MATCH_CODE_CONVERSATIONS_ITEM:
                selection = buildSelectionStringForItem(uri);
                if(selection != null) {
                    return builder.table("conversations")
                            .where(selection);
                }
                break;
            case URI_MATCH_CODE_BUBBLES:
                return builder.table("conversation_bubbles");
            case URI_MATCH_CODE_BUBBLES_ITEM:
                selection = buildSelectionStringForItem(uri);
                if(selection != null) {
                    return builder.table("conversation_bubbles")
                            .where(selection);
                }
                break;
            case URI_MATCH_CODE_MESSAGES:
                return builder.table("conversation_messages");
            case URI_MATCH_CODE_MESSAGES_ITEM:
                selection = buildSelectionStringForItem(uri);
                if(selection != null) {
                    return builder.table("conversation_messages")
                            .where(selection);
                }
                break;
        }

        throw new UnsupportedOperationException("Unknown uri: " + uri);

    }

    private String buildSelectionStringForItem(Uri uri) {
        String result = null;
        if(uri != null) {
            final List<String> pathSegments = uri.getPathSegments();
            if(pathSegments != null && pathSegments.size() >= 1) {
                Integer nItemID;

                // the item id is the last path segment
                try {
                    // Integer.decode treats a leading 0 as octal, so a segment "010" filters
                    // _id=8. A value too large for int throws NumberFormatException, which yields
                    // null and makes buildSelection throw.
                    nItemID = Integer.decode(pathSegments.get(pathSegments.size() - 1));
                } catch (NumberFormatException e) {
                    return result;
                }

                if (nItemID != null) {
                    // For example, .../conversations/42 gives "_id=42".
                    result = BaseColumns._ID + "=" + nItemID.toString();
                }
            }
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes map to directory MIME types and item codes to single-row types from the
        // contract.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case URI_MATCH_CODE_CONVERSATIONS:
                return Conversations.CONTENT_TYPE;
            case URI_MATCH_CODE_CONVERSATIONS_ITEM:
                return Conversations.CONTENT_TYPE_ITEM;
            case URI_MATCH_CODE_BUBBLES:
                return ConversationBubbles.CONTENT_TYPE;
            case URI_MATCH_CODE_BUBBLES_ITEM:
                return ConversationBubbles.CONTENT_TYPE_ITEM;
            case URI_MATCH_CODE_MESSAGES:
                return ConversationMessages.CONTENT_TYPE;
            case URI_MATCH_CODE_MESSAGES_ITEM:
                return ConversationMessages.CONTENT_TYPE_ITEM;
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    private static UriMatcher buildUriMatcher() {
        // Unmatched URIs yield NO_MATCH (-1), which every caller's switch treats as unknown. "#"
        // matches only a numeric segment.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(ConversationContract.CONTENT_AUTHORITY, ConversationContract.PATH_CONVERSATIONS, URI_MATCH_CODE_CONVERSATIONS);
        matcher.addURI(ConversationContract.CONTENT_AUTHORITY, ConversationContract.PATH_CONVERSATIONS + "/#", URI_MATCH_CODE_CONVERSATIONS_ITEM);
        matcher.addURI(ConversationContract.CONTENT_AUTHORITY, ConversationContract.PATH_BUBBLES, URI_MATCH_CODE_BUBBLES);
        matcher.addURI(ConversationContract.CONTENT_AUTHORITY, ConversationContract.PATH_BUBBLES + "/#", URI_MATCH_CODE_BUBBLES_ITEM);
        matcher.addURI(ConversationContract.CONTENT_AUTHORITY, ConversationContract.PATH_MESSAGES, URI_MATCH_CODE_MESSAGES);
        matcher.addURI(ConversationContract.CONTENT_AUTHORITY, ConversationContract.PATH_MESSAGES + "/#", URI_MATCH_CODE_MESSAGES_ITEM);
        return matcher;
    }
}
