/*
 * Takes the place of Toast.makeText: it builds the toast with a TextView that holds the text, sets
 * the same text and the duration on the toast itself, and returns it without showing it. Showing
 * it stays with the app.
 */
package com.garrobex.mobile.aim;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast as Android makes it for an app that targets API 27: with a view holding the text
 * (Robolectric's toast has none, and the app moves that view into its own layout). Shown toasts are
 * still counted and read through ShadowToast. For test classes with
 * {@code @Config(shadows = TextToast.class)}.
 */
@Implements(Toast.class)
public class TextToast extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = new Toast(context);
		// The view is a plain TextView built with the caller's context, with no style beyond that
		// context's defaults.
		TextView view = new TextView(context);
		view.setText(text);
		toast.setView(view);
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}
}
