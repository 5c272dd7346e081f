/*
 * EditText that turns a Back key release into a call on a registered Listener, catching it in
 * onKeyPreIme before the input method handles it.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ConversationViewEditText extends EditText
{
	private Listener mListener;
	
	public interface Listener {
		void listenerAction();
	}
	
	public ConversationViewEditText(Context context)
    {
		super(context);
    }

    public ConversationViewEditText(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }

    public ConversationViewEditText(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    }
    
    @Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
		boolean handled = false;
		
		// Back's ACTION_UP notifies the listener, if any, and returns false. Other keys, and
		// Back's down event, go to dispatchKeyEvent, and its result is returned.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			if (mListener != null)
			{
				mListener.listenerAction();
			}
		}
		else
		{
			handled = super.dispatchKeyEvent(event);
		}
		
	    return handled;
	}
	
	public void setListener(Listener listener)
	{
		mListener = listener;
	}
	
}
