package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

// Swallows an IllegalArgumentException from onDetachedFromWindow on API level 7 and up,
// and always stops flipping in that case.
public class MyViewFlipper extends ViewFlipper {

	/**
	 * SDK is a string, parsed once when the class loads.
	 */
	private static final int mApiLevel = Integer.parseInt(Build.VERSION.SDK);

	public MyViewFlipper(Context context, AttributeSet aset) {
		super(context, aset);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Below level 7 the exception is not caught. The finally clause stops flipping even when
		// the detach throws.
		if (mApiLevel >= 7) {
			try {
				super.onDetachedFromWindow();
			} catch (IllegalArgumentException e) {
				// the failed detach may skip stopFlipping(), so it is called in the finally clause
			} finally {
				super.stopFlipping();
			}
		} else {
			super.onDetachedFromWindow();
		}
	}
}
