package com.garrobex.mobile.aim.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;

/**
 * A ListView whose header at position 0 is a pull-or-tap refresh view; selecting position 1 keeps
 * that header hidden. The state moves from TAP_TO_REFRESH to PULL_TO_REFRESH, then
 * RELEASE_TO_REFRESH, then REFRESHING, and resetHeader returns it to TAP_TO_REFRESH.
 */
public class PullListForRecents extends ListView implements AbsListView.OnScrollListener
{
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	
	private OnRefreshListener	mOnRefreshListener;
	private OnScrollListener	mOnScrollListener;
	private LayoutInflater		mInflater;
	
	private RelativeLayout		mRefreshView;
	private TextView			mRefreshViewText;
	private TextView			mRefreshViewLastUpdated;
	private ImageView			mRefreshIcon;
	private RotateAnimation		mRotateAnimation;
	private int					mRefreshOriginalTopPadding;
	private int					mRefreshViewHeight;
	private int					mRefreshState;
	
	private int					mCurrentScrollState;
	private int					mLastMotionY;
	
	public PullListForRecents(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public PullListForRecents(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	public PullListForRecents(Context context)
	{
		super(context);
		init(context);
	}
	
	/**
	 * Sets up the rotating refresh animation and the header view
	 */
	private void init(Context context)
	{
		// One full turn around the icon's centre each second, repeated without end at a constant
		// speed.
		mRotateAnimation = new RotateAnimation(-360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setDuration(1000);
		mRotateAnimation.setFillAfter(true);
		
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRefreshView = (RelativeLayout) mInflater.inflate(R.layout.pull_for_recents_header, null);
		
		mRefreshView.setOnClickListener(new OnClickRefreshListener());
		// Captured before any padding change so resetHeaderPadding can restore it.
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		mRefreshIcon = (ImageView) mRefreshView.findViewById(R.id.refresh_icon);
		
		mRefreshState = TAP_TO_REFRESH;
		
		// Added in the constructor, so the header is in place before any setAdapter call.
		addHeaderView(mRefreshView);
		
		// Registers through super because this class overrides setOnScrollListener to store the
		// outside listener. Events reach that listener through the forwarding in onScroll and
		// onScrollStateChanged.
		super.setOnScrollListener(this);
	}
	
	/**
	 * Method that sets refresh text size 
	 */
	public void notifyFontSizeChanged()
	{
		// Text is 18sp with the larger-font setting and 14sp otherwise.
		mRefreshViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.sUseLargerFont ? 18 : 14);
	}
	
	/**
	 * Method that calls its super's onWindowFocusChanged() and records the header height
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		// The height stays 0 until the header has been measured. The pull thresholds in onScroll
		// and onTouchEvent compare against it.
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
	}
	
	/**
	 * Method that calls its super's onAttachedToWindow() and sets the selection in the ListView
	 */
	@Override
	protected void onAttachedToWindow()
	{
		// Position 1 is the first adapter item, because the header occupies position 0.
		setSelection(1);
		super.onAttachedToWindow();
	}
	
	/**
	 * Scroll to the "second item" in the list so the header won't show.
	 * Order is important here.
	 */
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		// super.setAdapter resets the selection, so this call must come after it.
		setSelection(1);
	}
	
	/**
	 * Method that sets the scroll listener
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		// Does not call super, which would replace this view as the scroll listener.
		mOnScrollListener = l;
	}
	
	/**
	 * Method that sets the refresh listener
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener)
	{
		mOnRefreshListener = onRefreshListener;
	}
	
	/**
	 * Method that sets last updated text
	 */
	public void setLastUpdated(CharSequence lastUpdated)
	{
		if (lastUpdated != null)
		{
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		}
		else
		{
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts a refresh or hides the header when a pull is released
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int y = (int) event.getY();
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:
			{
				if (!isVerticalScrollBarEnabled())
				{
					setVerticalScrollBarEnabled(true);
				}
				
				if (getFirstVisiblePosition() == 0 && mRefreshState != REFRESHING)
				{
					// A refresh starts only once the pull has reached RELEASE_TO_REFRESH and the
					// header is fully shown.
					if ((mRefreshView.getBottom() > mRefreshViewHeight || mRefreshView.getTop() >= 0) && mRefreshState == RELEASE_TO_REFRESH)
					{
						mRefreshState = REFRESHING;
						
						prepareForRefresh();
						onRefresh();
					}
					else if (mRefreshView.getBottom() < mRefreshViewHeight || mRefreshView.getTop() < 0)
					{
						// A partly shown header on release is reset and scrolled back out of view.
						resetHeader();
						
						setSelection(1);
					}
				}
				break;
			}
			case MotionEvent.ACTION_DOWN:
			{
				mLastMotionY = y;
				break;
			}
			default:
			{
				break;
			}
		}
		// Always passed on so normal list scrolling keeps working.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Method that resets header padding
	 */
	private void resetHeaderPadding()
	{
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding, mRefreshView.getPaddingRight(),
								mRefreshView.getPaddingBottom());
	}
	
	/**
	 * Method that resets view
	 */
	private void resetHeader()
	{
		// Runs only on a state change, so repeated calls while scrolling don't reset the text
		// again.
		if (mRefreshState != TAP_TO_REFRESH)
		{
			mRefreshState = TAP_TO_REFRESH;
			
			mRefreshIcon.clearAnimation();
			
			mRefreshViewText.setText(R.string.refresh_lowercase);
		}
	}
	
	/**
	 * Updates the header state while the list is pulled and keeps the header hidden on fling
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL && mRefreshState != REFRESHING)
		{
			if (firstVisibleItem == 0)
			{
				// The header must be pulled 20px past its measured height to arm the release. For
				// a 60px header, the bottom must pass 80.
				if ((mRefreshView.getBottom() > mRefreshViewHeight + 20 || mRefreshView.getTop() >= 0) && mRefreshState != RELEASE_TO_REFRESH)
				{
					mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
					mRefreshIcon.clearAnimation();
					
					mRefreshState = RELEASE_TO_REFRESH;
				}
				else if (mRefreshView.getBottom() < mRefreshViewHeight + 20 && mRefreshState != PULL_TO_REFRESH)
				{
					mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
					
					// Coming from TAP_TO_REFRESH the icon stays still; it spins only when falling
					// back from RELEASE_TO_REFRESH.
					if (mRefreshState != TAP_TO_REFRESH)
					{
						mRefreshIcon.clearAnimation();
						mRefreshIcon.startAnimation(mRotateAnimation);
					}
					
					mRefreshState = PULL_TO_REFRESH;
				}
			}
			else
			{
				// Scrolling the header out of view cancels any pull state.
				resetHeader();
			}
		}
		else if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0 && mRefreshState != REFRESHING)
		{
			// A fling never rests on the header; the list snaps back to the first item.
			setSelection(1);
		}
		
		if (mOnScrollListener != null)
		{
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	/**
	 * Method that sets scroll state after a scroll
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Stored so onScroll can tell a touch scroll from a fling.
		mCurrentScrollState = scrollState;
		
		if (mOnScrollListener != null)
		{
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	/**
	 * Method that prepares refresh action
	 */
	public void prepareForRefresh()
	{
		resetHeaderPadding();
		
		mRefreshIcon.clearAnimation();
		mRefreshIcon.startAnimation(mRotateAnimation);
		
		mRefreshViewText.setText(R.string.loading_);
		// REFRESHING blocks further pulls, taps and fling snaps until onRefreshComplete resets the
		// header.
		mRefreshState = REFRESHING;
	}
	
	/**
	 * Method that calls call back to start refresh
	 */
	public void onRefresh()
	{
		if (Globals.tracing())
		{
			Log.d("aim", "PullListForRecents#onRefresh() calling mOnRefreshListener.onRefresh()");
		}
		
		if (mOnRefreshListener != null)
		{
			// The header stays in REFRESHING until onRefreshComplete is called.
			mOnRefreshListener.onRefresh();
		}
	}
	
	/**
	 * Method that completes refresh
	 */
	public void onRefreshComplete(CharSequence lastUpdated)
	{
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}
	
	/**
	 * Method that completes refresh once action is complete
	 */
	public void onRefreshComplete()
	{
		if (Globals.tracing())
		{
			Log.d("aim", "PullListForRecents#onRefreshComplete()");
		}
		
		resetHeader();
		
		// The list is re-selected only while the header is still on screen.
		if (mRefreshView.getBottom() > 0)
		{
			invalidateViews();
			setSelection(1);
		}
	}
	
	/**
	 * A click listener
	 */
	private class OnClickRefreshListener implements View.OnClickListener
	{
		/**
		 * Method that starts refresh after click and calls call back for further refresh activities if any
		 */
		@Override
		public void onClick(View v)
		{
			// Taps are ignored while a refresh is running.
			if (mRefreshState != REFRESHING)
			{
				mRefreshIcon.clearAnimation();
				mRefreshIcon.startAnimation(mRotateAnimation);
				prepareForRefresh();
				onRefresh();
			}
		}
	}
	
	/**
	 * An interface to implement refresh using call backs
	 */
	public interface OnRefreshListener
	{
		public abstract void onRefresh();
	}
}
