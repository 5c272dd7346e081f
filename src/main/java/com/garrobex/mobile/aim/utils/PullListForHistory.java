/*
 * Hides or shows the list's earlier-messages header without removing it. The first header added is
 * recorded, and setMoreHistory either folds it to zero height (children GONE, vertical padding
 * zeroed, old values saved) or restores what was saved. The same flag gates pulling: onScroll
 * skips PullListForRecents' pull-state handling and only forwards to the caller's scroll listener,
 * and onRefresh skips prepareForRefresh. setAdapter resets the flag to true for every new adapter.
 */
package com.garrobex.mobile.aim.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * The conversation's message list: a PullListForRecents whose pull-or-tap header loads earlier
 * messages. Once setMoreHistory(false) says there are none, the header folds to zero height and
 * pulling does nothing; a new adapter (another conversation loaded into the view) brings it back.
 * The header stays at position 0 either way, so PullListForRecents' positions still hold.
 */
public class PullListForHistory extends PullListForRecents
{
	/**
	 * The refresh header. PullListForRecents adds it while its constructor runs, before this
	 * class's initialisers, so the field must keep no initialiser.
	 */
	private View mHeaderView;
	/**
	 * Visibility of each header child at the moment of folding, restored index by index when
	 * history returns. It stays null until the first fold.
	 */
	private int[] mHeaderChildVisibility;
	/**
	 * Vertical padding saved at folding, because folding sets both top and bottom padding to 0.
	 */
	private int mHeaderPaddingTop;
	private int mHeaderPaddingBottom;

	private boolean mMoreHistory = true;
	/**
	 * The caller's scroll listener, kept here so onScroll can still reach it while the
	 * super.onScroll call is skipped.
	 */
	private OnScrollListener mScrollListener;

	public PullListForHistory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullListForHistory(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PullListForHistory(Context context)
	{
		super(context);
	}

	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable)
	{
		// Only the first header is recorded, so headers added later are passed on but never
		// folded.
		if (mHeaderView == null)
		{
			mHeaderView = v;
		}
		super.addHeaderView(v, data, isSelectable);
	}

	/**
	 * Shows the history header when there are earlier messages to load, folds it away when not.
	 */
	public void setMoreHistory(boolean moreHistory)
	{
		// Returning on an unchanged flag stops a second false from overwriting the saved state
		// with the already-GONE values. A null header means none has been added yet.
		if (moreHistory == mMoreHistory || mHeaderView == null)
		{
			return;
		}
		mMoreHistory = moreHistory;

		if (mHeaderView instanceof ViewGroup)
		{
			ViewGroup header = (ViewGroup) mHeaderView;
			int count = header.getChildCount();
			if (!moreHistory)
			{
				// Children GONE and no vertical padding give a wrap_content header no height.
				mHeaderChildVisibility = new int[count];
				for (int i = 0; i < count; i++)
				{
					mHeaderChildVisibility[i] = header.getChildAt(i).getVisibility();
					header.getChildAt(i).setVisibility(View.GONE);
				}
				mHeaderPaddingTop = header.getPaddingTop();
				mHeaderPaddingBottom = header.getPaddingBottom();
				header.setPadding(header.getPaddingLeft(), 0, header.getPaddingRight(), 0);
			}
			else
			{
				// The bounds check covers children added since the fold: those keep their current
				// visibility.
				for (int i = 0; i < count && mHeaderChildVisibility != null && i < mHeaderChildVisibility.length; i++)
				{
					header.getChildAt(i).setVisibility(mHeaderChildVisibility[i]);
				}
				header.setPadding(header.getPaddingLeft(), mHeaderPaddingTop, header.getPaddingRight(), mHeaderPaddingBottom);
			}
		}
		else
		{
			mHeaderView.setVisibility(moreHistory ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A new adapter is a newly loaded conversation, whose history is unknown until the caller
	 * says otherwise.
	 */
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// This runs before super.setAdapter, so the header is back at full size when the list
		// first lays out the new conversation.
		setMoreHistory(true);
		super.setAdapter(adapter);
	}

	/**
	 * Starts a history load; with the header shown, it says "Loading…" and spins until
	 * onRefreshComplete.
	 */
	@Override
	public void onRefresh()
	{
		if (mMoreHistory)
		{
			prepareForRefresh();
		}
		super.onRefresh();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		mScrollListener = l;
		super.setOnScrollListener(l);
	}

	/**
	 * Without more history the pull states are skipped, so a pull starts no load.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (mMoreHistory)
		{
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		else if (mScrollListener != null)
		{
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
