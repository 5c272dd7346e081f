/*
 * Shows how many characters remain out of START_VALUE and turns the number SPECIAL_RED once it
 * drops below zero.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.aim.R;

/**
 * Character count bar
 */
public class CharacterCountBar extends RelativeLayout
{
	private TextView mCharCount;
	private static final int SPECIAL_RED = 0xffcc0000;
	private static final int START_VALUE = 140;
	private static final int BIT_LY_LINK_LENGTH = 25;
	protected ImageView mHelpIcon;

	public CharacterCountBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.char_count_bar, this);
		mCharCount = (TextView) findViewById(R.id.charcount_value);
		// Shows the full allowance until the first setCharCount call.
		mCharCount.setText(String.valueOf(START_VALUE));
		mHelpIcon = (ImageView) findViewById(R.id.charcount_help_button);
	}
	
	/**
	 * Returns the same remaining count it shows, and a link costs BIT_LY_LINK_LENGTH more.
	 * Example: runningLength 120 with link set gives 140 - 120 - 25 = -5, shown in SPECIAL_RED;
	 * without the link it is 20, shown in black.
	 */
	public int setCharCount(int runningLength, boolean link)
	{
		int value = START_VALUE - runningLength;
		if (link)
		{
			value -= BIT_LY_LINK_LENGTH;
		}
		mCharCount.setText("" + value);
		if (value < 0) 
		{			
			mCharCount.setTextColor(SPECIAL_RED);
		} 
		else
		{
			mCharCount.setTextColor(Color.BLACK);
		}
		return value;
	}

}
