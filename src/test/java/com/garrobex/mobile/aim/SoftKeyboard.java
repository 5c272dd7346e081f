/*
 * Replaces Display.getRectSize: it takes the real rectangle and, while the input method shadow
 * reports the soft input as visible, raises its bottom by the keyboard's height converted to
 * pixels. Each call asks the keyboard's state afresh, so the next layout pass of the window sees
 * the keyboard appear or go away.
 */
package com.garrobex.mobile.aim;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The soft keyboard, which Robolectric lacks: while the app has asked the input method to show it
 * (InputMethodManager.showSoftInput and the like, as ShadowInputMethodManager records), it covers
 * the lower HEIGHT_DP of the screen, so a window's visible frame (View.getWindowVisibleDisplayFrame,
 * which Robolectric takes from the display's rectangle) ends above it, as an app with adjustResize
 * sees it. The window is laid out again by the caller of {@link #isShown}. For test classes with
 * {@code @Config(shadows = SoftKeyboard.class)}.
 */
@Implements(Display.class)
public class SoftKeyboard extends ShadowDisplay
{
	/**
	 * The keyboard's height in dp; it is turned into pixels with the display density on each call.
	 */
	private static final int HEIGHT_DP = 260;

	@RealObject
	private Display mDisplay;

	@Implementation
	protected void getRectSize(Rect outSize)
	{
		// The Direct reflector calls Display's own getRectSize and not this shadow, which would
		// otherwise call itself without end.
		reflector(DisplayReflector.class, mDisplay).getRectSize(outSize);
		if (isShown())
		{
			// At xhdpi, with density 2, the bottom moves up by 520 pixels; the cast truncates any
			// fraction.
			outSize.bottom -= (int) (HEIGHT_DP * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
		}
	}

	/** Whether the app has the keyboard up. */
	public static boolean isShown()
	{
		Context app = RuntimeEnvironment.getApplication();
		// Reads the visibility that Robolectric's InputMethodManager shadow keeps from the app's
		// show and hide calls.
		return shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@ForType(Display.class)
	interface DisplayReflector
	{
		@Direct
		void getRectSize(Rect outSize);
	}
}
