package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal loop of user icons. 
 */
public class ConversationSwitcherScrollView extends HorizontalScrollView
{
	private ConversationActivity mContext;

	public ConversationSwitcherScrollView(Context c)
	{
		super(c);
		// The context must be a ConversationActivity, or this cast throws.
		mContext = (ConversationActivity) c;
	}

	public ConversationSwitcherScrollView(Context c, AttributeSet attrs)
	{
		super(c, attrs);
		mContext = (ConversationActivity) c;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Every scroll only repaints the arrows; the cached max scroll and unread thresholds are
		// reused.
		// The switcher is an ancestor of this view: ConversationSwitcher.init finds this view among
		// its own children.
		ViewParent p = getParent();
		while (!(p instanceof ConversationSwitcher))
			p = p.getParent();
		ConversationSwitcher cs = (ConversationSwitcher) p;
		cs.updateArrows(false, false);
	}

}
