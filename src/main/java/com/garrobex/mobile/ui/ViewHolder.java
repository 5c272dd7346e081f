/*
 * Holds one row's name, icon and identity views, plus an image-pool callback that sets the row
 * icon when a requested image arrives, but only if its id still matches the image this row last
 * asked for.
 */
package com.garrobex.mobile.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.core.util.StringUtil;

class ViewHolder
{
	TextView mName;
	ImageView mIcon;
	ImageView mServiceIcon;
	IdentityPreference mIdentity;
	ImagePoolCallbackHandler mImagePoolCallbackHandler = new ImagePoolCallbackHandler();

	class ImagePoolCallbackHandler implements ImagePool.ImagePoolCallback
	{
		/**
		 * Id of the image this row expects; set it before asking the pool for an image.
		 */
		private String mImageId;

		public void setImageId(String imageId)
		{
			mImageId = imageId;
		}

		public void onImageUpdate(String imageId, Drawable image)
		{
			// only show the image if it is still the one this holder expects
			if ((image != null) && (mIcon != null) && (!StringUtil.isNullOrEmpty(imageId)) && (!StringUtil.isNullOrEmpty(mImageId)))
			{
				// For example, if a row asked for image "b" after earlier asking for "a", a late
				// update for "a" is ignored.
				if (imageId.equals(mImageId))
				{
					mIcon.setImageDrawable(image);
				}
			}
		}
	}
}
