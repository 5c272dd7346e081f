/*
 * Provides the app-specific hooks of the shared lifestream list. These are loading buddy icons
 * through the ImagePool, building the user details panel, choosing the activity launched when an
 * item is clicked, and forwarding dialog and invite notifications. The list itself, its adapter
 * and its fields are inherited from LifestreamListBase.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.data.lifestream.LifestreamUser;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.ui.LifestreamListBase;
import com.garrobex.mobile.utils.StringUtils;

public class LifestreamList extends LifestreamListBase {
	
    public LifestreamList(String feedId, int listType, boolean showNewItems, boolean showIndicator) {
    	// Defaults the last argument, getNextFirst, to true.
    	this(feedId, listType,showNewItems, showIndicator, true);
    }
    
    public LifestreamList(String feedId, int listType, boolean showNewItems, boolean showIndicator, boolean getNextFirst) {
    	super(feedId, listType, showNewItems, showIndicator, getNextFirst);
    }
	
	/** Fetch icon for given user*/
	@Override
	protected void fetchBuddyIcon(LifestreamUser user, View view) {
		final View v = view;
		String url = user.getBuddyIconUrl();
		LifestreamListBase.EfficientAdapter.Holder h = (LifestreamListBase.EfficientAdapter.Holder)v.getTag();
		// The placeholder shows at once, and the pooled image replaces it only if it arrives for
		// the right user.
		h.mIcon.setImageResource(R.drawable.placeholderbuddy);
		
		if(!StringUtils.isNullOrEmpty(url)){
			ImagePool.ImagePoolCallback cb = new ImagePool.ImagePoolCallback() {
				public void onImageUpdate(String iconId, Drawable d) {
					// Rereads the view's holder when the image arrives. The drawable is applied
					// only if its id equals the icon id of the user that holder refers to at that
					// moment, so a late image for another user is ignored.
					LifestreamListBase.EfficientAdapter.Holder h = (LifestreamListBase.EfficientAdapter.Holder)v.getTag();
					LifestreamUser user = h.mLifestreamActivity.getUser();
					if (user != null) {
						String imageId = user.getUserIconId();
						if (d != null && h.mIcon != null && !StringUtils.isNullOrEmpty(iconId)
								&& !StringUtils.isNullOrEmpty(imageId)) {
							if (iconId.equals(imageId)) {
								h.mIcon.setImageDrawable(d);
							}
						}
					}
				}
			};
			String imageId = user.getUserIconId();
			// The request is keyed by the user's icon id, which is the id the callback later
			// compares against.
			mImagePool.loadImageFromPool(imageId, url, null, cb);
		}
	}

	@Override
	protected void setupUIExtended() {
        // No user details panel is created for list type 2.
        if(mListType != 2)
        	mLifestreamUserDetails	   = new LifestreamUserDetails(mContext);
	}

	/**
     * Returns the base intent to use for starting Activity when list items are clicked. 
     */
	@Override
	protected Intent getDetailsActivityIntent() {
		Intent intent = new Intent(mContext, LifestreamDetailsActivity.class);
		// Passes the inherited location-link flag so the details screen can honour it.
		intent.putExtra("locationLinkDisabled", mLocationLinkDisabled);
		return intent;
	}
    
    /**
     * Asks the dialog listener to show its dialog
     */
	@Override
	protected void onBuddyAddedNotificationItemClick() {
		if(mDialogListener != null)
			mDialogListener.onShowDialog(5);
	}

    /**
     * Display the invite accepted notification
     */
    public void showInviteAcceptedNotification(){
    	// Both notification methods just delegate to the inherited display object.
    	mLifestreamDisplay.showInviteAcceptedNotification();
    }
    
    /**
     * Display the invite denied notification
     */    
    public void showInviteDeniedNotification(){
    	mLifestreamDisplay.showInviteDeniedNotification();
    }
}
