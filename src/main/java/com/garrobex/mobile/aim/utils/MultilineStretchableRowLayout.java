/*
 * onMeasure works out every child's offset into mChildLeft and mChildTop, calling centreRow as
 * each row closes. onLayout only adds the padding and places the children there. The two arrays
 * are shared between the passes, so onLayout depends on an onMeasure before it. The layout-params
 * overrides give every child MarginLayoutParams, which both passes cast to.
 */
package com.garrobex.mobile.aim.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right in rows, starting a new row when the next child does not fit,
 * and stretches the last child over the rest of its row. The "To:" box of the new-chat screen
 * uses it: the chosen buddies as chips, then the name input filling the remaining space. Children
 * are centred vertically in their row.
 */
public class MultilineStretchableRowLayout extends ViewGroup
{
	/** Left and top of each child, as worked out by onMeasure. */
	private int[] mChildLeft = new int[0];
	/**
	 * Offsets are relative to the padding corner; onLayout adds the padding.
	 */
	private int[] mChildTop = new int[0];

	public MultilineStretchableRowLayout(Context context)
	{
		super(context);
	}

	public MultilineStretchableRowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultilineStretchableRowLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		// An unspecified width means no limit: every child stays on one row and nothing is
		// stretched.
		int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

		int count = getChildCount();
		// The arrays only grow. Slots past the current count keep old values that onMeasure never
		// reads.
		if (mChildLeft.length < count)
		{
			mChildLeft = new int[count];
			mChildTop = new int[count];
		}

		// Finds the child to stretch before the main pass: the last one not GONE.
		int lastVisible = -1;
		for (int i = 0; i < count; i++)
		{
			if (getChildAt(i).getVisibility() != GONE)
			{
				lastVisible = i;
			}
		}

		int x = 0;
		int rowTop = 0;
		int rowHeight = 0;
		int rowStart = 0;
		int widest = 0;

		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			// Each child is measured against the full width, with nothing counted as used by the
			// chips before it in the row.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

			// Wraps only when the row already holds something, so a child wider than the row gets
			// a row to itself. Example: maxRowWidth 300, x 250 and an 80 px child give 330, so the
			// child starts a new row at x 0.
			if (x > 0 && x + childWidth > maxRowWidth)
			{
				centreRow(rowStart, i, rowTop, rowHeight);
				rowTop += rowHeight;
				x = 0;
				rowHeight = 0;
				rowStart = i;
			}

			if (i == lastVisible && maxRowWidth != Integer.MAX_VALUE)
			{
				// Example: maxRowWidth 300, x 180 and margins of 10 and 10 give 100. A 60 px input
				// is remeasured at exactly 100 px; a 120 px one keeps its width.
				int stretched = maxRowWidth - x - lp.leftMargin - lp.rightMargin;
				if (stretched > child.getMeasuredWidth())
				{
					// The height spec counts the vertical padding and margins as used space.
					int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
							getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
					child.measure(MeasureSpec.makeMeasureSpec(stretched, MeasureSpec.EXACTLY), childHeightSpec);
					childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
				}
			}

			mChildLeft[i] = x + lp.leftMargin;
			x += childWidth;
			// widest includes margins but not padding, which is added when the width is resolved.
			widest = Math.max(widest, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
		}
		// Closes the last row. With no visible children rowHeight is 0, so the height is the
		// padding or the suggested minimum.
		centreRow(rowStart, count, rowTop, rowHeight);

		int width = widthMode == MeasureSpec.EXACTLY ? widthSize : resolveSize(widest + paddingH, widthMeasureSpec);
		int height = resolveSize(Math.max(rowTop + rowHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Sets the tops of children from..to-1, which share one row, so each is centred in it.
	 */
	private void centreRow(int from, int to, int rowTop, int rowHeight)
	{
		for (int i = from; i < to; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Integer division rounds the offset down: a row of 40 and a child of 25 give 7 px
			// above and 8 below, plus the child's top margin.
			mChildTop[i] = rowTop + (rowHeight - height) / 2 + lp.topMargin;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = getPaddingLeft();
		int top = getPaddingTop();
		// Guards against children added since the last measure; they have no offsets yet and are
		// not placed.
		int count = Math.min(getChildCount(), mChildLeft.length);
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			int childLeft = left + mChildLeft[i];
			int childTop = top + mChildTop[i];
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		if (p instanceof MarginLayoutParams)
		{
			return new MarginLayoutParams((MarginLayoutParams) p);
		}
		return new MarginLayoutParams(p);
	}
}
