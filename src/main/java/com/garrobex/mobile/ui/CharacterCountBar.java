/*
 * Shows how many of 140 characters remain and turns the number red once it goes negative.
 * setCharCount recomputes the count from the caller's character total and whether a link is
 * present, updates the label and returns the value.
 */
package com.garrobex.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.R;

public class CharacterCountBar extends RelativeLayout
{

    private TextView mCharCount;
    private static final int START_VALUE = 140;
    private static final int BIT_LY_LINK_LENGTH = 25;

    private static final int SPECIAL_RED = 0xffcc0000;

    protected ImageView      mHelpIcon;

    public CharacterCountBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        inflater.inflate(R.layout.char_count_bar, this);

        mCharCount = (TextView) findViewById(R.id.charcount_value);
        // The full 140 shows until the first setCharCount call.
        mCharCount.setText( ""+START_VALUE );

        mHelpIcon = (ImageView) findViewById(R.id.charcount_help_button);
    }

    public int setCharCount(int cnt, boolean hasURL)
    {
        // Remaining characters; a link is counted at the length of a bit.ly URL
        int nCnt = START_VALUE - cnt;

        // Only one link length is subtracted, however many links there are. For example, 120
        // characters with a link give 140 - 120 - 25 = -5, shown in red and returned.
        if(hasURL)
        {
          nCnt -= BIT_LY_LINK_LENGTH;
        }

        mCharCount.setText(""+nCnt);

        // Zero still shows in black.
        if(nCnt < 0)
        {
            mCharCount.setTextColor(CharacterCountBar.SPECIAL_RED);
        }
        else
        {
          mCharCount.setTextColor(Color.BLACK);
        }

        return nCnt;
    }
}
