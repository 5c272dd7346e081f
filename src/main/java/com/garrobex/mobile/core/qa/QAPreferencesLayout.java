/*
 * Builds one check box per entry of PREFERENCES, each set from its stored boolean (false when
 * missing). A tap writes the new value back and then tells the listener. The listener is read at
 * change time, so one set after construction still hears later taps.
 */
package com.garrobex.mobile.core.qa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * QA settings panel: one check box per QA switch, kept in the default shared preferences under the
 * switch's key. Each change is stored and then reported to the listener.
 */
public class QAPreferencesLayout extends LinearLayout
{
	public interface QAPreferencesListenerInterface
	{
		void onPrefChanged(String key, boolean boolValue);
	}

	/** Keys and labels of the switches, in display order. */
	private static final String[][] PREFERENCES = {
		{ "qapreferences_use_qaadmanifest", "Use QA ad manifest server" },
	};

	private QAPreferencesListenerInterface mListener;

	public QAPreferencesLayout(Context context)
	{
		this(context, null);
	}

	public QAPreferencesLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (String[] pref : PREFERENCES)
		{
			final String key = pref[0];
			CheckBox box = new CheckBox(context);
			box.setText(pref[1]);
			// Set before the change listener is attached, so loading the stored value neither
			// writes it back nor notifies anyone.
			box.setChecked(prefs.getBoolean(key, false));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					// The key is captured per box, so each box writes only its own switch.
					prefs.edit().putBoolean(key, isChecked).apply();
					if (mListener != null)
						mListener.onPrefChanged(key, isChecked);
				}
			});
			addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setOnPrefChangedListener(QAPreferencesListenerInterface listener)
	{
		mListener = listener;
	}
}
