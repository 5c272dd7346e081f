/*
 * A ScrollView whose fading edges are drawn against opaque white.
 */
package com.garrobex.mobile.aim.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FadingEdgeScrollView extends ScrollView 
{
	public FadingEdgeScrollView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public FadingEdgeScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public FadingEdgeScrollView(Context context) 
	{
		super(context);
	}
	
    /**
     * A non-zero color marks the background as solid, so fading edges are drawn as a cheaper blend
     * toward white.
     */
    @Override
    public int getSolidColor() 
    {
    	int color = Color.rgb(255, 255, 255);
        return color;
    }

}
