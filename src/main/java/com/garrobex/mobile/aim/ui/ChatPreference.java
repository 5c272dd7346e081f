/*
 * A Preference row with a checkbox, an image and a text area, laid out from
 * check_preference_layout. The checked state lives in mChecked and is reapplied each time getView
 * binds a row, so it survives new views. User toggles update mChecked and report the preference
 * key to the change listener. A preference that is not selectable hides its checkbox.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrobex.mobile.aim.R;

public class ChatPreference extends Preference implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private CheckBox mCheckBox;
	/**
	 * Last known state, pushed into each freshly bound CheckBox.
	 */
	private boolean mChecked;
	/**
	 * When false, getView hides the checkbox and attaches no listener.
	 */
	private boolean mSelectable = true;

	private int mImageId;

	public ChatPreference(Context context) {
		super(context);
		init();
	}

	public ChatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {

		View view = super.getView(convertView, parent);

		View rbView = view.findViewById(R.id.my_checkbox);

		if (rbView != null && rbView instanceof CheckBox) {
			mCheckBox = (CheckBox) rbView;
			// Detaching the listener before setChecked stops the restored state from firing
			// onCheckedChanged and the change listener.
			mCheckBox.setOnCheckedChangeListener(null);
			mCheckBox.setChecked(mChecked);

			if (mSelectable)
				mCheckBox.setOnCheckedChangeListener(this);
			else
				mCheckBox.setVisibility(View.GONE);
		}

		View image = view.findViewById(R.id.my_image);
		if (image != null && image instanceof ImageView) {
			ImageView icon = (ImageView) image;
			icon.setImageResource(mImageId);
		}

		View textLayout = view.findViewById(R.id.text_layout);
		if (textLayout != null && textLayout instanceof RelativeLayout) {
			// Taps on the text area go to onClick below.
			textLayout.setOnClickListener(this);
		}

		return view;
	}

	private void init() {
		setLayoutResource(R.layout.check_preference_layout);

		mChecked = false;
	}

	public boolean isChecked() {
		// Reads the bound CheckBox rather than mChecked, so it returns false until getView has
		// run.
		return mCheckBox == null ? false : mCheckBox.isChecked();
	}

	public void setChecked(boolean checked) {

		if (mCheckBox != null)
			mCheckBox.setChecked(checked);

		mChecked = checked;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mChecked = isChecked;
		// The change listener receives the preference key as the new value, not the boolean.
		callChangeListener(getKey());
	}

	@Override
	public void setSelectable(boolean selectable) {
		// Only the local flag changes; super is not called, so Preference's own selectable state
		// stays as it was.
		mSelectable = selectable;
	}

	public boolean getSelectable() {
		return mSelectable;
	}

	public void setImage(int resourceId) {
		mImageId = resourceId;
	}

	@Override
	public void onClick(View v) {
		// Do nothing	
	}
}
