/*
 * Collects a table and WHERE clauses into one selection string plus an ordered argument list, then
 * runs the query, update or delete through SQLiteDatabase with them. Calls to where() accumulate
 * for the builder's lifetime and nothing clears them, so a reused builder keeps its earlier
 * clauses.
 */
package com.garrobex.mobile.aim.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gathers a table and the WHERE clauses of a content provider call, AND-ing the clauses and keeping
 * their arguments in order, then runs the query, update or delete on a database.
 */
public class SelectionBuilder
{
	private String mTable;
	private final StringBuilder mSelection = new StringBuilder();
	private final List<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table)
	{
		mTable = table;
		return this;
	}

	/**
	 * Adds a clause, bracketed and joined to the ones before it by AND. An empty clause adds
	 * nothing and may not come with arguments.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs)
	{
		if (selection == null || selection.length() == 0)
		{
			if (selectionArgs != null && selectionArgs.length > 0)
			{
				throw new IllegalArgumentException("Valid selection required when including arguments");
			}
			return this;
		}
		if (mSelection.length() > 0)
		{
			mSelection.append(" AND ");
		}
		// Brackets keep an OR inside one clause from binding to its neighbours. For example,
		// where("a=? OR b=?", "1", "2") then where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with
		// arguments 1, 2, 3 in placeholder order.
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null)
		{
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy)
	{
		return db.query(table(), columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values)
	{
		return db.update(table(), values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db)
	{
		return db.delete(table(), getSelection(), getSelectionArgs());
	}

	private String table()
	{
		// This is checked before any database call, so a missing table() fails here with
		// IllegalStateException.
		if (mTable == null)
		{
			throw new IllegalStateException("Table not specified");
		}
		return mTable;
	}

	private String getSelection()
	{
		return mSelection.toString();
	}

	private String[] getSelectionArgs()
	{
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}
}
