/*
 * Wraps the help_signin layout in a LinearLayout; the two-argument constructor lets XML layouts
 * declare it, and the layout's views become its children.
 */
package com.garrobex.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garrobex.mobile.aim.R;

public class LearnMoreView extends LinearLayout
{
   public LearnMoreView(Context context, AttributeSet attrs)
   {
      super(context, attrs);

      LayoutInflater li = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      li.inflate(R.layout.help_signin, this);
   }
}
