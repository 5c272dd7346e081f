/*
 * A white ListView with a built-in footer that shows a message, optionally with a progress
 * spinner. The footer is attached at construction with the loading text, and showFooter then adds
 * or removes it. footerAdded tracks whether the footer is currently attached, so it is never added
 * or removed twice. showProgressFooter shows the spinner with the loading text, while showNotFound
 * hides the spinner and shows a no-data message or a caller-supplied one.
 */
package com.garrobex.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.core.util.StringUtil;

public class EnhancedListView extends ListView 
{
	/**
	 * True while mFooter is attached to the list.
	 */
	private boolean footerAdded;
	private ProgressBar mProgressBar;
	private TextView mFooterText;
	private LinearLayout mFooter;
	
	public EnhancedListView(Context context)
	{
		super(context);
		init(context);
   }
	
	public EnhancedListView(Context context, AttributeSet attrs)
	{
		// The XML constructor uses the platform's white list style as its default style attribute.
		super(context, attrs, android.R.attr.listViewWhiteStyle);
		init(context);	
   }
   
	public EnhancedListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}
	   
	public void showProgressFooter(boolean showFooter)
	{
		showFooter(true, showFooter, R.string.loading_);
	}
	
	public void showNotFound(boolean showFooter)
	{
		showFooter(false, showFooter, R.string.no_data_found);

	}
	
	public void showNotFound(boolean showFooter, String msg)
	{
		// A null or empty message falls back to the no-data string.
		if(StringUtil.isNullOrEmpty(msg))
			showFooter(false, showFooter, R.string.no_data_found);
		else
			showFooter(false, showFooter, msg);
	}
	
	private void showFooter(boolean showProgressBar, boolean showFooter, int msgId)
	{
		String msg = getContext().getResources().getString(msgId);
		showFooter(showProgressBar, showFooter, msg);
	}
	
	private void showFooter(boolean showProgressBar, boolean showFooter, String msg)
	{
		if(showFooter)
		{
			mFooterText.setText(msg);

			// Re-adding uses the one-argument addFooterView. After a removal, the footer therefore
			// comes back selectable, unlike the non-selectable footer added in init.
			if(!footerAdded)
			{
				addFooterView(mFooter);
				footerAdded = true;
			}
			
			if(showProgressBar)
				mProgressBar.setVisibility(VISIBLE);
			else
				mProgressBar.setVisibility(GONE);
		}
		else
		{
			// Hiding removes the view entirely rather than changing its visibility, so the list
			// shows no empty footer row.
			if(footerAdded)
			{
				removeFooterView(mFooter);
				footerAdded = false;
			}
		}
	}

	private void init(Context context)
	{
		setBackgroundColor(Color.WHITE);
		setCacheColorHint(Color.WHITE);
		setDivider(Globals.sRes.getDrawable(R.drawable.divider));
		setDividerHeight(6);
        setFooterDividersEnabled(true);
 
		mFooter = new LinearLayout(context);
		mFooter.setOrientation(LinearLayout.HORIZONTAL);
		mFooter.setPadding(4, 14, 4, 10);
		mFooter.setGravity(Gravity.CENTER);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
		mFooter.setLayoutParams(layoutParams);
		mFooter.setClickable(false);
		mFooter.setLongClickable(false);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot set to true adds the spinner layout to mFooter and returns
		// mFooter, so findViewById picks the bar out of it.
		mProgressBar = (ProgressBar)(layoutInflater.inflate( R.layout.custom_progressbar, mFooter, true).findViewById(R.id.custom_progressbar));

		mFooterText = new TextView(context, null, android.R.attr.textAppearanceMediumInverse);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER;
		mFooterText.setLayoutParams(textParams);
		mFooterText.setText(R.string.loading_);
		mFooterText.setPadding(10, 0, 0, 0);
		mFooter.addView(mFooterText);

		// A new list starts with the loading footer showing until showFooter is called with
		// showFooter false.
		addFooterView(mFooter, null, false);
		footerAdded = true;
	}  

}
