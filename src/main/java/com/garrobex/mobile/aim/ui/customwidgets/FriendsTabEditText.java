/*
 * An EditText that notifies a registered listener when Back arrives before the input method sees
 * it; without setListener, Back just passes on.
 */
package com.garrobex.mobile.aim.ui.customwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class FriendsTabEditText extends EditText {
	private Listener mListener;

	public interface Listener {
		public void listenerAction();
	}

	public FriendsTabEditText(Context context) {
		super(context);
	}

	public FriendsTabEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendsTabEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	boolean preProcessKey = false;
  		// Back still returns false, so the input method and normal handling receive it after the
  		// listener runs.
  		if (keyCode == KeyEvent.KEYCODE_BACK) {
  			if (mListener != null) {
  				mListener.listenerAction();
  			}
  		}
  		else {
  			// Other keys run through the view's own dispatch, and that result decides whether the
  			// input method is skipped.
  			preProcessKey = super.dispatchKeyEvent(event);
  		}
  		
  		return preProcessKey;
    }
    
    public void setListener(Listener listener) {
    	mListener = listener;
    }
}
