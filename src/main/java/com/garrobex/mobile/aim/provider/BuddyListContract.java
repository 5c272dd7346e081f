package com.garrobex.mobile.aim.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names shared by the provider and the database. CONTENT_AUTHORITY has to match the authority
 * under which the provider is registered, or resolver calls will not reach it.
 */
public final class BuddyListContract
{

	public static final String CONTENT_AUTHORITY = "com.garrobex.mobile.aim.buddy_list";

	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	public static final String PATH_BUDDY_LISTS = "buddy_lists";

	public static final String PATH_USERS = "users";

	/**
	 * login_aim_id appears in both tables and is part of each table's UNIQUE key.
	 */
	public interface ContractBaseColumns
	{
		public static final String LOGIN_AIM_ID = "login_aim_id";
	}

	public interface BuddyListsColumns
	{
		public static final String BUDDY_LIST_DATA = "buddy_list_data";
	}

	public interface UsersColumns
	{
		public static final String USER_AIM_ID = "user_aim_id";
		public static final String USER_DATA = "user_data";
	}

	/**
	 * BaseColumns supplies _ID, the autoincrement primary key.
	 */
	public static class BuddyLists implements ContractBaseColumns, BuddyListsColumns, BaseColumns
	{
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BUDDY_LISTS).build();

		/**
		 * The mime type of a directory of items.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aim."
				+ PATH_BUDDY_LISTS;

		/**
		 * The mime type of a single item.
		 */
		public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aim.buddy_list";

		public static Uri buildUriForItem(int _id)
		{
			return CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
		}

	}

	public static class Users implements ContractBaseColumns, UsersColumns, BaseColumns
	{

		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERS).build();

		/**
		 * The mime type of a directory of items.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aim." + PATH_USERS;

		/**
		 * The mime type of a single item.
		 */
		public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aim.user";

		public static Uri buildUriForItem(int _id)
		{
			return CONTENT_URI.buildUpon().appendPath(Integer.toString(_id)).build();
		}

	}
}
