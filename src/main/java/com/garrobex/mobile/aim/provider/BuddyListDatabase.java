/*
 * Creates and versions the SQLite file buddy_lists.db, which holds a buddy_lists table keyed by
 * login_aim_id and a users table keyed by login_aim_id plus user_aim_id. Each key is declared
 * UNIQUE with ON CONFLICT REPLACE, so inserting an existing key replaces the old row. A version
 * change drops every table, the services table included, and recreates the schema empty, so stored
 * rows do not survive an upgrade.
 */
package com.garrobex.mobile.aim.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public final class BuddyListDatabase extends SQLiteOpenHelper
{
	/**
	 * Selection Interface
	 * 
	 */
	public static interface Selections
	{
		/**
		 * The "=?" placeholder is bound from selectionArgs; both constants filter on login_aim_id
		 * alone.
		 */
		public static final String BUDDYLIST_DATA_OF_SPECIFIC_USER = BuddyListContract.ContractBaseColumns.LOGIN_AIM_ID
				+ "=?";
		public static final String USER_DATA_OF_SPECIFIC_USER = BuddyListContract.ContractBaseColumns.LOGIN_AIM_ID
				+ "=?";
	}

	/**
	 * Tables Interface
	 * 
	 */
	public static interface Tables
	{
		public static final String BUDDY_LISTS_TABLE = "buddy_lists";
		/**
		 * Only dropped in onUpgrade; onCreate never creates it.
		 */
		public static final String SERVICES_TABLE = "services";
		public static final String USERS_TABLE = "users";
	}

	private static final String DATABASE_NAME = "buddy_lists.db";

	/**
	 * Raising this makes the next open call onUpgrade, which discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 3;

	public BuddyListDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		if (null != db)
		{
			createBuddyListsTable(db);
			createUsersTable(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Runs the same way for any oldVersion and newVersion, with no per-version migration.
		db.execSQL("DROP TABLE IF EXISTS " + Tables.BUDDY_LISTS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.SERVICES_TABLE);
		onCreate(db);
	}

	private void createBuddyListsTable(SQLiteDatabase db)
	{
		if (null != db)
		{
			// With REPLACE on the unique login_aim_id, a second row for the same login deletes the
			// first. Each login therefore keeps at most one buddy list, and the new row gets a new
			// _id.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.BUDDY_LISTS_TABLE + "("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ BuddyListContract.ContractBaseColumns.LOGIN_AIM_ID + " TEXT NOT NULL,"
					+ BuddyListContract.BuddyListsColumns.BUDDY_LIST_DATA + " TEXT," + " UNIQUE ("
					+ BuddyListContract.ContractBaseColumns.LOGIN_AIM_ID + ") ON CONFLICT REPLACE" + ");");
		}
	}

	private void createUsersTable(SQLiteDatabase db)
	{
		if (null != db)
		{
			// Uniqueness is on the pair, so the same user_aim_id can appear once under each login.
			// A repeat of the same pair replaces that row.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.USERS_TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ BuddyListContract.ContractBaseColumns.LOGIN_AIM_ID + " TEXT NOT NULL,"
					+ BuddyListContract.UsersColumns.USER_AIM_ID + " TEXT NOT NULL,"
					+ BuddyListContract.UsersColumns.USER_DATA + " TEXT," + " UNIQUE ("
					+ BuddyListContract.ContractBaseColumns.LOGIN_AIM_ID + ","
					+ BuddyListContract.UsersColumns.USER_AIM_ID + ") ON CONFLICT REPLACE" + ");");
		}
	}
}
