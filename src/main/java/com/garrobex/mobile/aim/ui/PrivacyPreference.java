/*
 * A list-item preference that shows a radio button, where a selection in one instance clears the
 * others. The selected key and the checked button are static, so they are shared by all instances
 * in the process. getView binds each button's checked state to that shared key, setting it with
 * change handling blocked. onCheckedChanged then handles user taps by unchecking the previous
 * button and notifying the change listener with the new key. getKey() must be non-null because it
 * is compared with equals.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.garrobex.mobile.aim.R;

/**
 * A preference that shows a radio button in its list item view;
 * only one instance is checked at a time.
 */

public class PrivacyPreference extends Preference implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    
    /**
     * The single selected preference key, or null when none is selected; isChecked and getView
     * compare each instance's key with it.
     */
    private static String sSelectedKey = null; // Shared across
                                               // all instances
    
    private static CompoundButton mCurrentlyChecked = null;

    /**
     * Raised while getView sets the button state, so that programmatic setChecked is not handled
     * as a user selection.
     */
    private boolean mBlockCheckedChange = false;

    /**
     * Read by getView: when false, the radio button is hidden and no check listener is attached.
     */
    private boolean mSelectable = true; // Defaults to true

    public PrivacyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrivacyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PrivacyPreference(Context context) {
        super(context);
        init();
    }

    @Override
    public View getView(View convertView, android.view.ViewGroup parent) {
        
        View view = super.getView(convertView, parent);

        View rbButton = view.findViewById(R.id.my_radiobutton);
        if (rbButton != null && rbButton instanceof RadioButton) {
            RadioButton rb = (RadioButton) rbButton;
            if (mSelectable == true) {
                rb.setOnCheckedChangeListener(this);

                // Each rebinding reapplies the shared selection, so a recycled view shows the
                // correct state for this preference's key.
                boolean isChecked = getKey().equals(sSelectedKey);
                if (isChecked) {
                    mCurrentlyChecked = rb;
                    sSelectedKey = getKey();
                }

                mBlockCheckedChange = true;
                rb.setChecked(isChecked);
                mBlockCheckedChange = false;

            } else {
                rb.setVisibility(View.GONE);
            }
        }
        
        View textRelLayout = view.findViewById(R.id.text_layout);
        if(textRelLayout != null && textRelLayout instanceof RelativeLayout)
        {
            RelativeLayout rl = (RelativeLayout) textRelLayout;
            rl.setOnClickListener(this);
        }
        
        return view;
    }

    private void init() {
        setLayoutResource(R.layout.radio_preference_layout);
    }

    public boolean isChecked() {
       return getKey().equals(sSelectedKey);
    }

    /**
     * Updates only the shared key; the radio button shows the change the next time getView binds
     * it.
     */
    public void setChecked() { sSelectedKey = getKey(); }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!mBlockCheckedChange) {
            if (isChecked == true) {
                if (mCurrentlyChecked != null) {
                    // Unchecking the old button runs its listener with false, which nulls both
                    // statics; the assignments below happen afterwards, so the new selection wins.
                    mCurrentlyChecked.setChecked(false);
                }
                mCurrentlyChecked = buttonView;
                sSelectedKey = getKey();
                // The new key is passed as the value, so the preference's change listener receives
                // the selected key rather than a boolean.
                callChangeListener(sSelectedKey); // Notify the preference
                                                  // callback
                
            } else {
                // Any uncheck that is not blocked clears the shared selection, leaving no
                // preference selected.
                mCurrentlyChecked = null;
                sSelectedKey = null;
            }
        }
    }
    
    @Override
    public void setSelectable(boolean selectable) {
        // Only this flag changes; it takes effect the next time getView binds the item.
        mSelectable = selectable;
    }
    
    public boolean getSelectable() {
        return mSelectable;
    }

    @Override
    public void onClick(View arg0) {
    }
}
