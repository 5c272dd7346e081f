/*
 * Frame layout that shows every touch to a GestureDetector in dispatchTouchEvent, ahead of normal
 * dispatch, and turns the detector's fling callbacks into left or right notifications. init sets
 * the thresholds and the detector. onFling applies the thresholds and calls notifyListeners, which
 * calls each registered listener in the order they were added.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Container that watches the touches passing through it to its children and tells its
 * listeners about horizontal flings: left when the finger moves right to left. The children still
 * get every touch, so lists scroll and buttons click as before.
 */
public class HorizontalFlingView extends FrameLayout
{
	private final ArrayList<OnHorizontalFlingListener> mListeners = new ArrayList<OnHorizontalFlingListener>();
	private GestureDetector mGestureDetector;
	/**
	 * Fling limits in pixels, scaled to the screen through ViewConfiguration.
	 */
	private int mMinFlingDistance;
	private int mMinFlingVelocity;

	public HorizontalFlingView(Context context)
	{
		super(context);
		init(context);
	}

	public HorizontalFlingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		ViewConfiguration config = ViewConfiguration.get(context);
		// A fling must travel a few touch slops, so a tap with a wobble is no fling.
		mMinFlingDistance = config.getScaledTouchSlop() * 4;
		// Example: a touch slop of 8 px means the finger must travel more than 32 px. The speed
		// floor is twice the platform minimum.
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 2;

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// dispatchTouchEvent ignores the detector's result, so returning true here takes
				// no touch away from the children.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Without both events no distance can be measured, so no fling is reported.
				if (e1 == null || e2 == null)
				{
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Mostly sideways, far enough and fast enough.
				if (Math.abs(dx) > Math.abs(dy) * 2 && Math.abs(dx) > mMinFlingDistance
						&& Math.abs(velocityX) > mMinFlingVelocity)
				{
					// Example: dx -100 and dy 40 passes, since 100 > 80 (assuming both floors are
					// met). dx < 0, so listeners get isLeft true.
					notifyListeners(dx < 0);
					return true;
				}
				return false;
			}
		});
	}

	public void addHorizontalFlingListener(OnHorizontalFlingListener listener)
	{
		// Null and a listener already present are ignored, so each listener is called once per
		// fling.
		if (listener != null && !mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	private void notifyListeners(boolean isLeft)
	{
		// Iterates over a copy, so a listener may add another listener during its callback without
		// breaking the loop.
		for (OnHorizontalFlingListener listener : new ArrayList<OnHorizontalFlingListener>(mListeners))
		{
			listener.onHorizontalFling(isLeft);
		}
	}

	/**
	 * Every touch is shown to the gesture detector first, then dispatched as usual; children that
	 * block interception (a scrolling list) do not hide it from the detector.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Takes the touches no child wants, so the rest of such a gesture still comes here and a
	 * fling over a plain background is seen too.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return true;
	}
}
