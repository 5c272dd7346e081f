/*
 * Reads a list as text by asking its adapter for a fresh view of every position and walking each
 * view tree, so rows that lie off screen are included. It works a context menu by long-pressing a
 * visible row, finding the item with the wanted id in the alert dialog that opens, and clicking
 * it.
 */
package com.garrobex.mobile.aim;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists as the user reads and works them: every row the list's adapter makes (not only those the
 * screen has room for), and a long press with a pick from the context menu that it opens.
 */
public final class Lists
{
	private Lists()
	{
	}

	/**
	 * One line a row: its shown texts and, in brackets, the names of the drawables its images show, in
	 * the order of its views, e.g. "Bob AIM [status_available]".
	 */
	public static List<String> rows(AbsListView list)
	{
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			StringBuilder row = new StringBuilder();
			// Passing null as the convertView makes the adapter build a new view, so no recycled
			// row is read; the trailing space each piece leaves is trimmed.
			read(adapter.getView(i, null, list), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void read(View v, StringBuilder row)
	{
		// An invisible or gone view is skipped along with all its children, so hidden labels never
		// show up in a row.
		if (v.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Empty text adds nothing, which keeps double spaces out of the row.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			row.append(((TextView) v).getText()).append(' ');
		}
		if (v instanceof ImageView)
		{
			// The image's own drawable is checked first, then its background; each of them that
			// comes from a drawable resource adds its own bracketed name.
			for (Drawable d : new Drawable[] { ((ImageView) v).getDrawable(), v.getBackground() })
			{
				// A null drawable, or one not made from a resource, gives id 0 and is skipped;
				// colors and other resource types fail the check on the next line.
				int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
				if (id > 0 && "drawable".equals(v.getResources().getResourceTypeName(id)))
				{
					row.append('[').append(v.getResources().getResourceEntryName(id)).append("] ");
				}
			}
		}
		// Children are read depth-first in their index order, so the pieces of a row follow the
		// layout.
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				read(((ViewGroup) v).getChildAt(i), row);
			}
		}
	}

	/**
	 * Long-presses the row at the position (one on screen) and picks the item with the id from the
	 * context menu it opens; then the host settles.
	 */
	public static void contextMenu(Host host, ListView list, int position, int itemId)
	{
		// The position counts in the adapter, while getChildAt counts only the views on screen:
		// position 12 with 10 as the first visible position is child 2. A row off screen gives
		// null here and a NullPointerException.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		// Robolectric shows the context menu as an alert dialog whose list holds the menu items.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (((MenuItem) items.getItem(i)).getItemId() == itemId)
			{
				shadowOf(menu).clickOnItem(i);
				host.settle();
				return;
			}
		}
		// The message names the resource entry of the missing id.
		throw new AssertionError("no item " + Host.app().getResources().getResourceEntryName(itemId) + " in the context menu");
	}
}
