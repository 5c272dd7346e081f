package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.data.UserProxy;

public class BuddyImageView extends View {

	public static final int ICON_SIZE = 25;

	private static final int TOTAL_SIZE = 40;
	private static final int ICON_TOP = 8;
	public static Bitmap mBubble = null;
	public static Bitmap mLargeBubble = null;
	private static Paint sPaintWhiteText;
	private static Paint sPaintSilverBackground;

	protected static BuddyImageView currentSelected = null;
	protected Bitmap mBitmap;

	private int mTotalSize = TOTAL_SIZE;
	public int mIconSize = ICON_SIZE;
	private int mIconLeft = (mTotalSize - mIconSize) / 2;
	private int mIconTop = ICON_TOP;
	private float mScale = 1f;

	private Context mContext;

	protected UserProxy mBuddyInfo;

	public BuddyImageView(Context context, UserProxy buddyInfo, boolean selected) {
		super(context);

		mContext = context;
		if (mContext != null && mContext instanceof Activity) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			mScale = dm.density;
			mTotalSize = (int) (TOTAL_SIZE * mScale);
			mIconSize = (int) (ICON_SIZE * mScale);
			mIconLeft = (mTotalSize - mIconSize) / 2;
			mIconTop = (int) (ICON_TOP * mScale);
		}

		setClickable(true);
		setFocusable(true);

		mBuddyInfo = buddyInfo;

		setMinimumWidth(mTotalSize);
		setMinimumHeight(mTotalSize);
		setSelected(selected);
		if (selected)
			currentSelected = this;

		setBackgroundResource(R.drawable.buddyimageview_bg);

		if (mBubble == null)
			mBubble = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.bubble_notification_blank);

		if (mLargeBubble == null)
			mLargeBubble = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.bubble_notification_blank_large);

		if (sPaintWhiteText == null) {
			sPaintWhiteText = new Paint();
			sPaintWhiteText.setColor(mContext.getResources().getColor(
					R.color.white));
			sPaintWhiteText.setTextSize(10);
			sPaintWhiteText.setTypeface(Typeface.create(Typeface.SERIF,
					Typeface.BOLD));
			sPaintWhiteText.setTextAlign(Paint.Align.CENTER);

			sPaintSilverBackground = new Paint();
			sPaintSilverBackground.setColor(mContext.getResources().getColor(
					R.color.gray2));
		}

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				select();
				((ConversationActivity) mContext).onSelectBuddy(mBuddyInfo,
						true);

			}
		});

		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				select();
				((ConversationActivity) mContext).onSelectBuddy(mBuddyInfo,
						false);
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawRect(mIconLeft - 1, mIconTop - 1, mIconLeft + mIconSize
				+ 1, mIconTop + mIconSize + 1, sPaintSilverBackground);

		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, mIconLeft, mIconTop, null);
		}


		if (mBuddyInfo.getUnreadIMs() == 0)
			return;

		String notificationNumber;
		int w, h;

		if (mBuddyInfo.getUnreadIMs() > 99) {
			notificationNumber = String.valueOf(99) + "+";
			w = mLargeBubble.getWidth();
			h = mLargeBubble.getHeight();
			canvas.drawBitmap(mLargeBubble, mIconLeft + mIconSize - w * 2 / 3,
					(mTotalSize - h) / 2, null);

		} else {
			notificationNumber = Integer.toString(mBuddyInfo.getUnreadIMs());
			w = mBubble.getWidth();
			h = mBubble.getHeight();
			canvas.drawBitmap(mBubble, mIconLeft + mIconSize - w * 2 / 3,
					(mTotalSize - h) / 2, null);
		}

		canvas.drawText(notificationNumber, mIconLeft + mIconSize - w / 6,
				(int) (23 * mScale), sPaintWhiteText);
	}

	public void select() {
		if (BuddyImageView.currentSelected != null)
			BuddyImageView.currentSelected.setSelected(false);

		this.setSelected(true);

		BuddyImageView.currentSelected = this;
	}

}
