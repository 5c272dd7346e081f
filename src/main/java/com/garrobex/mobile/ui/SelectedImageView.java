/*
 * Thumbnail of a chosen image with a delete badge drawn over it. The badge bitmap is static,
 * decoded once and shared by all instances. A click removes the thumbnail from its row, re-enables
 * the add-photo button found by position in the surrounding layout, and asks the owning screen to
 * drop the image URI, so the context must be a MeTabStatusView and the layout must have that
 * shape.
 */
package com.garrobex.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.utils.Utils;

public class SelectedImageView extends ImageView {
	private Context mContext;
	private Uri mImageUri;
	private static final int THUMB_SIZE = 50;
	private static final int FLOAT_TOP = 30;
	private static final int FLOAT_LEFT = 30;
	private static final int THUMB_PADDING = 2;
	public static Bitmap deleteIcon;
	protected Bitmap mBitmap;

	public SelectedImageView(Context context, Uri image) {
		super(context);
		mContext = context;
		mImageUri = image;

		if (deleteIcon == null)
			deleteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.deleteicon);

		Bitmap bmp = Utils.getBitmap(Globals.sContext, image, 64);
		setImageBitmap(bmp);
		// A fixed 50 by 50 pixel box with 2 pixels of padding on each side leaves 46 by 46 pixels,
		// which FIT_XY fills by stretching the image.
		setLayoutParams(new android.view.ViewGroup.LayoutParams(THUMB_SIZE, THUMB_SIZE));
		setPadding(THUMB_PADDING, THUMB_PADDING, THUMB_PADDING, THUMB_PADDING);
		setScaleType(ScaleType.FIT_XY);

		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ViewGroup vg = (ViewGroup) v.getParent();
				vg.removeView(v); // remove the thumbnail from this thumbnail row

				ViewGroup photoPreview = (ViewGroup) vg.getParent(); // thumbnail row -> photo preview view group
				// Depends on the layout shape: the row's parent must hold a LinearLayout at index
				// 1 whose first child is the add-photo Button; any other shape fails the casts.
				LinearLayout ll = (LinearLayout) photoPreview.getChildAt(1);
				Button addPhoto = (Button) ll.getChildAt(0);
				addPhoto.setEnabled(true);

				((MeTabStatusView) mContext).removeUri(mImageUri);
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw so the badge sits on top of the image, 30 pixels in from the
		// left and top.
		canvas.drawBitmap(deleteIcon, FLOAT_LEFT, FLOAT_TOP, null);
	}
}
