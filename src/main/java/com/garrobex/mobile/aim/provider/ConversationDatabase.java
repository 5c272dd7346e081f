/*
 * Keeps the saved-conversation SQLite store. A conversations table is keyed by the unique
 * (login_aim_id, to_unique_id) pair. Bubble and message tables point to it through cid, and two
 * views join each child table back to its conversation. SQLiteOpenHelper calls onCreate for a new
 * file and onUpgrade when the stored version is lower, and onUpgrade picks a migration by the old
 * version number. The Selections strings are WHERE clauses whose ? placeholders take the login id
 * and then the peer id.
 */
package com.garrobex.mobile.aim.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.DatabaseUpgradeCompleteEvent;
import com.garrobex.mobile.core.util.StringUtil;

public final class ConversationDatabase extends SQLiteOpenHelper
{
	private final static String DATABASE_NAME = "saved_conversations.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Old versions 1
	 * to 5 have a migration path, and any other old version loses its data through
	 * drop-and-recreate.
	 */
	private final static int DATABASE_VERSION = 6;

	public interface Tables
	{
		String CONVERSATIONS_TABLE = "conversations";
		String CONVERSATION_BUBBLES_TABLE = "conversation_bubbles";
		String CONVERSATION_MESSAGES_TABLE = "conversation_messages";
		String OLD_CONVERSATION_UNSEND_MESSAGES_TABLE = "conversation_unsend_messages"; //For internal use (table no longer exists).
	}

	/**
	 * Each ? is filled from selectionArgs in order: login id, peer id, and for BUBBLES_OF_RANGE an
	 * inclusive lower and an exclusive upper bubble_id. For example {"u1","u2","10","20"} matches
	 * bubbles 10 through 19 of that conversation.
	 */
	public interface Selections
	{
		/** Get all bubbles of a specific conversation: login_aim_id = 0 AND to_unique_id = 1 */
		String BUBBLES_OF_SPECIFIC_CONVERSATION = "login_aim_id=? AND " +
				"to_unique_id=?";
		// Get a specific conversation: login_aim_id = 0 AND to_unique_id = 1
		String SPECIFIC_CONVERSATION = "login_aim_id=? AND " +
				"to_unique_id=?";
		// Get a range of bubbles of a specific conversation: login_aim_id = 0 AND to_unique_id = 1 AND bubble_id >= 2 AND bubble_id < 3
		String BUBBLES_OF_RANGE = "login_aim_id=? AND " +
				"to_unique_id=? AND " +
				"bubble_id>=? AND " +
				"bubble_id<?";
		// Get all message logs of a specific conversation: login_aim_id = 0 AND to_unique_id = 1
		String MESSAGES_OF_SPECIFIC_CONVERSATION = "login_aim_id=? AND " +
				"to_unique_id=?";
		// Get all unsend messages of a specific conversation: login_aim_id = 0 AND to_unique_id = 1 AND is_sent = 0
		String UNSEND_MESSAGES_OF_SPECIFIC_CONVERSATION = "login_aim_id=? AND " +
				"to_unique_id=? AND " +
				"is_sent=0";
		// Get all "sent" messages of a specific conversation: login_aim_id = 0 AND to_unique_id = 1 AND is_sent != 0
		String SENT_MESSAGES_OF_SPECIFIC_CONVERSATION = "login_aim_id=? AND " +
				"to_unique_id=? AND " +
				"is_sent!=0";
		// Get a specific unsend message of a specific conversation: login_aim_id = 0 AND to_unique_id = 1 AND is_sent = 0 AND date matched
		String SPECIFIC_UNSEND_MESSAGE_OF_SPECIFIC_CONVERSATION = "login_aim_id=? AND " +
				"to_unique_id=? AND " +
				"is_sent=0 AND " +
				"date=?";

		/**
		 * Matches every conversation row of one login, with the login id as the single argument.
		 */
		String CONVERSATION_OF_SPECIFIC_USER = "login_aim_id=?";
	}

	/**
	 * Both views are INNER JOINs on conversations._id = cid. A conversation with no bubbles or
	 * messages, or a child row whose cid has no conversation, does not appear in them.
	 */
	public interface Views
	{
		String CONVERSATION_BUBBLES_VIEW = "conversation_bubbles_view";
		String CONVERSATION_MESSAGES_VIEW = "conversation_messages_view";
	}

	/**
	 * The factory argument is null, so SQLiteOpenHelper uses the default cursor factory. The file
	 * is opened on the first request for a database.
	 */
	public ConversationDatabase(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds the current schema from nothing: the parent conversations table, then the two child
	 * tables that reference it, then the two views that join them.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		// Error Check.
		if(db == null)
			return;

		// Create Tables.
		createConversationsTable(db);
		createConversationBubblesTable(db);
		createConversationMessagesTable(db);
		// Create Views.
		createConversationBubblesView(db);
		createConversationMessagesView(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// The migration runs on the calling thread and finishes before onUpgrade returns. Only the
		// 2 to 5 path sets Globals.sDatabaseUpgradeInProgress and dispatches
		// DatabaseUpgradeCompleteEvent.
		new Runnable() {
			@Override
			public void run()
			{
			// Old version 1 gets the full rebuild in migrateTableHelper. Versions 2 to 5 only
			// rebuild the messages table. Any other value drops every table and view, including
			// the retired unsend table, and starts over with onCreate, so saved data is lost on
			// that path.
			switch(oldVersion)
			{
			case 1:
				migrateTableHelper(db);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				migrateConversationMessagesTableHelper(db);
				break;
			default:
				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATIONS_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATION_BUBBLES_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATION_MESSAGES_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + Tables.OLD_CONVERSATION_UNSEND_MESSAGES_TABLE);
				db.execSQL("DROP VIEW IF EXISTS " + ConversationDatabase.Views.CONVERSATION_BUBBLES_VIEW);
				db.execSQL("DROP VIEW IF EXISTS " + ConversationDatabase.Views.CONVERSATION_MESSAGES_VIEW);
				onCreate(db);
			}
			};
		}.run();

	}

	private void createConversationsTable(final SQLiteDatabase db)
	{
		// Error check
		if(db != null)
		{
			// ON CONFLICT REPLACE on the pair means inserting an existing login/peer pair deletes
			// the old row and adds a new one. That new row gets a new AUTOINCREMENT _id unless one
			// is supplied.
			String string = "CREATE TABLE IF NOT EXISTS " + Tables.CONVERSATIONS_TABLE + "(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"login_aim_id TEXT NOT NULL," +
					"to_unique_id TEXT NOT NULL, UNIQUE (" +
					"login_aim_id," +
					"to_unique_id) ON CONFLICT REPLACE" +
					");";
            db.execSQL(string);
		}
	}

	private void createConversationBubblesTable(final SQLiteDatabase db)
	{
		// Error check
		if(db != null)
		{
			// cid holds the parent conversation _id. The ON DELETE CASCADE only takes effect when
			// SQLite foreign key enforcement is on for the connection.
			String string = "CREATE TABLE IF NOT EXISTS " + Tables.CONVERSATION_BUBBLES_TABLE + "(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"cid INTEGER NOT NULL," +
					"bubble_id INTEGER," +
					"sender_label TEXT," +
					"message TEXT," +
					"timestamp INTEGER," +
					"source TEXT," +
					"FOREIGN KEY(cid) REFERENCES " + Tables.CONVERSATIONS_TABLE + "(_id) ON DELETE CASCADE" +
					");";
			db.execSQL(string);
		}
	}

	private void createConversationMessagesTable(final SQLiteDatabase db)
	{
		createConversationMessagesTable(db, Tables.CONVERSATION_MESSAGES_TABLE);
	}

	/**
	 * Takes the table name so the messages migration can build an identical _temp copy. The
	 * foreign key still points to conversations whatever name is given.
	 */
	private void createConversationMessagesTable(final SQLiteDatabase db, String tableName)
	{
		// Error check
		if(db != null)
		{
			// The column order here matters: migrateConversationMessagesTableHelper copies rows
			// with INSERT ... SELECT *, which matches columns by position, not by name.
			String string = "CREATE TABLE IF NOT EXISTS " + tableName + "(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"cid INTEGER NOT NULL," +
					"sender_aim_id TEXT," +
					"message TEXT," +
					"message_id TEXT," +
					"date INTEGER," +
					"source TEXT," +
					"parent_msg_id TEXT," +
					"meta_data_type TEXT," +
					"meta_data TEXT," +
					"url_info TEXT," +
					"is_sent INTEGER," +
					"FOREIGN KEY(cid) REFERENCES " + Tables.CONVERSATIONS_TABLE + "(_id) ON DELETE CASCADE " +
					" UNIQUE (message_id) ON CONFLICT REPLACE" + // A row with an existing message id replaces the stored one.
					");";
            db.execSQL(string);
		}
	}

	private void createConversationBubblesView(final SQLiteDatabase db)
	{
		// Error Check.
		if(db != null)
		{
			String qCreateConversationBubblesView = "CREATE VIEW IF NOT EXISTS " + Views.CONVERSATION_BUBBLES_VIEW + " AS " +
					"SELECT * FROM " +
					Tables.CONVERSATIONS_TABLE +
					" INNER JOIN " +
					Tables.CONVERSATION_BUBBLES_TABLE +
					" ON " +
					Tables.CONVERSATIONS_TABLE + "._id=" + Tables.CONVERSATION_BUBBLES_TABLE + ".cid" +
					";";
			db.execSQL(qCreateConversationBubblesView);
		}
	}

	private void createConversationMessagesView(final SQLiteDatabase db)
	{
		// Error Check.
		if(db != null)
		{
			String qCreateConversationMessagesView = "CREATE VIEW IF NOT EXISTS " + Views.CONVERSATION_MESSAGES_VIEW + " AS " +
					"SELECT * FROM " +
					Tables.CONVERSATIONS_TABLE +
					" INNER JOIN " +
					Tables.CONVERSATION_MESSAGES_TABLE +
					" ON " +
					Tables.CONVERSATIONS_TABLE + "._id=" + Tables.CONVERSATION_MESSAGES_TABLE + ".cid" +
					";";
			db.execSQL(qCreateConversationMessagesView);
		}
	}

	/**
	 * Converts a version 1 database. It renames the two old tables to *_old and creates the
	 * current tables, with the messages table left empty. It then copies conversations and bubbles
	 * across, builds the views, and drops the _old tables.
	 */
	private void migrateTableHelper(SQLiteDatabase db)
	{
		if(db != null)
		{
			try
			{
				// 1. Rename the old tables
				String qRenameOldConversationsTable = "ALTER TABLE " + Tables.CONVERSATIONS_TABLE + " RENAME TO " + Tables.CONVERSATIONS_TABLE + "_old";
				db.execSQL(qRenameOldConversationsTable);
				String qRenameOldConversationBubblesTable = "ALTER TABLE " + Tables.CONVERSATION_BUBBLES_TABLE + " RENAME TO " + Tables.CONVERSATION_BUBBLES_TABLE + "_old";
				db.execSQL(qRenameOldConversationBubblesTable);

				// 2. Create the new tables
				createConversationsTable(db);
				createConversationBubblesTable(db);
				createConversationMessagesTable(db);

				// 3. Insert the old tables' data into the new tables.
				Cursor conversationCursor = db.query(Tables.CONVERSATIONS_TABLE + "_old", null, null, null, null, null, null);
				if(conversationCursor != null)
				{
					if(conversationCursor.moveToFirst())
					{
						// The old schema names these columns login_aimid and to_aimid. When
						// to_aimid is absent the index is -1, and null is bound in its place.
						final int _loginAimId_old = conversationCursor.getColumnIndex("login_aimid");
						final int _toAimId_old = conversationCursor.getColumnIndex("to_aimid");

						// One InsertHelper reuses a single compiled INSERT for every row.
						// prepareForInsert starts each row's bindings afresh.
						DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, Tables.CONVERSATIONS_TABLE);
						final int _loginAimId_new = insertHelper.getColumnIndex("login_aim_id");
						final int _toUniqueId_new = insertHelper.getColumnIndex("to_unique_id");

						do
						{
							// 3.1 Use InsertHelper for better insert performance
							insertHelper.prepareForInsert();
							insertHelper.bind(_loginAimId_new, conversationCursor.getString(_loginAimId_old));
							insertHelper.bind(_toUniqueId_new, _toAimId_old != -1 ?
									conversationCursor.getString(_toAimId_old) : null);
							insertHelper.execute();
						}
						while(conversationCursor.moveToNext());

						// 3.2. Close InsertHelper
						insertHelper.close();
					}
					// 3.3 Close Cursor.
					conversationCursor.close();
				}
				Cursor conversationBubblesCursor = db.query(Tables.CONVERSATION_BUBBLES_TABLE + "_old", null, null, null, null, null, null);
				if(conversationBubblesCursor != null)
				{
					if(conversationBubblesCursor.moveToFirst())
					{
						// Old bubbles link to their conversation by a text key of the form
						// "login,peer", not by an id. That key is resolved to the new cid further
						// down.
						final int _conversationId_old = conversationBubblesCursor.getColumnIndex("conversation_id");
						final int _bubbleId_old = conversationBubblesCursor.getColumnIndex("bubble_id");
						final int _senderLabel_old = conversationBubblesCursor.getColumnIndex("sender_label");
						final int _message_old = conversationBubblesCursor.getColumnIndex("message");
						final int _timestamp_old = conversationBubblesCursor.getColumnIndex("timestamp");
						final int _source_old = conversationBubblesCursor.getColumnIndex("source");

						DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, Tables.CONVERSATION_BUBBLES_TABLE);
						final int _cid_new = insertHelper.getColumnIndex("cid");
						final int _bubbleId_new = insertHelper.getColumnIndex("bubble_id");
						final int _senderLabel_new = insertHelper.getColumnIndex("sender_label");
						final int _message_new = insertHelper.getColumnIndex("message");
						final int _timestamp_new = insertHelper.getColumnIndex("timestamp");
						final int _source_new = insertHelper.getColumnIndex("source");

						do
						{
							final String conversationId_old = conversationBubblesCursor.getString(_conversationId_old);
							// continue inside a do-while jumps to the while condition, so the bad
							// row is skipped and the cursor still advances.
							if(StringUtil.isNullOrEmpty(conversationId_old))
								continue;

							// For example "user1,user2" gives login user1 and peer user2. Parts
							// after the second are ignored, and a key with no comma gives no peer,
							// so the row is skipped.
							final String[] columns_old = conversationId_old.split(",");
							final String loginAimId_old = columns_old.length > 0 ? columns_old[0] : null;
							final String toUniqueId_old = columns_old.length > 1 ? columns_old[1] : null;
							if(StringUtil.isNullOrEmpty(loginAimId_old) || StringUtil.isNullOrEmpty(toUniqueId_old)) // Ignore invalid old records.
								continue;

							final String selectionArgs[] = { loginAimId_old, toUniqueId_old };
							// One lookup per bubble against the freshly filled conversations
							// table. If no conversation matches the pair, moveToFirst fails and
							// that bubble is not copied.
							Cursor cursor = db.query(Tables.CONVERSATIONS_TABLE, null, ConversationDatabase.Selections.SPECIFIC_CONVERSATION, selectionArgs, null, null, null);
							if(cursor != null)
							{
								if(cursor.moveToFirst())
								{
									final int cid =
											cursor.getInt(cursor.getColumnIndex("_id"));

									// 3.1 Use InsertHelper for better insert performance
									insertHelper.prepareForInsert();
									insertHelper.bind(_cid_new, cid);
									insertHelper.bind(_bubbleId_new, conversationBubblesCursor.getInt(_bubbleId_old));
									insertHelper.bind(_senderLabel_new, conversationBubblesCursor.getString(_senderLabel_old));
									insertHelper.bind(_message_new, conversationBubblesCursor.getString(_message_old));
									insertHelper.bind(_timestamp_new, conversationBubblesCursor.getInt(_timestamp_old));
									insertHelper.bind(_source_new, conversationBubblesCursor.getString(_source_old));
									insertHelper.execute();
								}
								// 3.2 Close Cursor
								cursor.close();
							}
						}
						while(conversationBubblesCursor.moveToNext());

						// 3.3. Close InsertHelper.
						insertHelper.close();
					}
					// 3.5 Close Cursor.
					conversationBubblesCursor.close();
				}

				// 4. Create Views.
				createConversationBubblesView(db);
				createConversationMessagesView(db);

				// 5. Drop the old tables.
				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATIONS_TABLE + "_old");
				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATION_BUBBLES_TABLE + "_old");
			}
			catch(SQLException e)
			{
				e.printStackTrace();
				// Rethrowing lets the failure leave onUpgrade. SQLiteOpenHelper then rolls back
				// its surrounding upgrade transaction and does not record the new version.
				throw e;
			}
		}
	}

	/**
	 * Rebuilds conversation_messages for old versions 2 to 5. It copies every row into a _temp
	 * table built from the current definition, swaps the names, and recreates the view. An
	 * SQLException is logged and not rethrown, so the transaction ends without commit. The flag is
	 * still cleared and the completion event still sent afterwards.
	 */
	public void migrateConversationMessagesTableHelper(final SQLiteDatabase db)
	{
		if(db != null)
		{
			// Set before the transaction starts and cleared after endTransaction, whether or not
			// the rebuild committed.
			Globals.sDatabaseUpgradeInProgress = true;
			Log.i("ConversationContentProvider", "upgrading db to version: " + DATABASE_VERSION);
			db.beginTransaction();
			try
			{
				// 1. Rebuild the messages table through a temporary copy
				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATION_MESSAGES_TABLE + "_temp");//Sanity Check

				// Dropping leftover _temp and _old tables first stops CREATE TABLE IF NOT EXISTS
				// below from reusing a stale table that already holds rows.
				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATION_MESSAGES_TABLE + "_old");

				createConversationMessagesTable(db, Tables.CONVERSATION_MESSAGES_TABLE + "_temp");

				// SELECT * relies on the existing table having the same number of columns, in the
				// same order, as the new definition. Otherwise this INSERT fails and the rebuild
				// rolls back.
				db.execSQL("INSERT INTO " + Tables.CONVERSATION_MESSAGES_TABLE + "_temp SELECT * FROM " + Tables.CONVERSATION_MESSAGES_TABLE);
				// The view depends on conversation_messages. It is dropped before the table swap
				// and recreated once the rebuilt table has the original name.
				db.execSQL("DROP VIEW IF EXISTS " + Views.CONVERSATION_MESSAGES_VIEW);
				db.execSQL("ALTER TABLE " + Tables.CONVERSATION_MESSAGES_TABLE + " RENAME TO " + Tables.CONVERSATION_MESSAGES_TABLE + "_old");
				db.execSQL("ALTER TABLE " + Tables.CONVERSATION_MESSAGES_TABLE + "_temp RENAME TO " + Tables.CONVERSATION_MESSAGES_TABLE);

				db.execSQL("DROP TABLE IF EXISTS " + Tables.CONVERSATION_MESSAGES_TABLE + "_old");
				createConversationMessagesView(db);

				db.setTransactionSuccessful();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				db.endTransaction();
			}
			Globals.sDatabaseUpgradeInProgress = false;
	        // The event is sent only if a session with an event manager exists at this point.
	        // Without one, the upgrade finishes silently.
	        if (Globals.getSession() != null &&
	        	Globals.getSession().getEventManager() != null)
	    		Globals.getSession().getEventManager().dispatchEvent(new DatabaseUpgradeCompleteEvent());
		}
	}
}
