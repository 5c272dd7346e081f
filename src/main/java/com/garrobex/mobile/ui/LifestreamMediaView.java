package com.garrobex.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamMediaItem;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.ImagePool.ImagePoolCallback;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.ui.LifestreamUserDetailsBase.ViewHolder;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.util.List;

/**
 * Creates and manages the view that displays the media plot for each Lifestream activity.
 */
public class LifestreamMediaView
{
	// default thumbnail size
	private int mThumbnailWidth = 50;
	private int mThumbnailHeight = 50;

	// default video size
	private int mVideoWidth = 120;
	private int mVideoHeight = 90;

	// maximum number of media items displayed per row, if there are more media items, "show more" is displayed
	private int mMaxMediaItemsPerRow;

	// toggle view
	private boolean mDisplayOneRow = true;

	// temp state keys
	private static final String LS_MEDIA_VIEW_ACTIVITY_ID = "lsMediaViewActivityId";
	private static final String LS_MEDIA_VIEW_ONE_ROW = "lsMediaViewOneRow";

	private Context mContext;

	private Session mSession = Globals.getSession();
	private ImagePool mImagePool = mSession.getImagePool();

	private View mContainerView;

	private LinearLayout mParent;

	private boolean mClickable;

	// padding between thumbnail views
	private static final int PADDING_VIEW_WIDTH = 4;
	private static final int PADDING_VIEW_HEIGHT = 50;

	private static final int PADDING_LEFT = 0;
	private static final int PADDING_RIGHT = 0;
	private static final int PADDING_TOP = 0;
	private static final int PADDING_BOTTOM = 0;

	LifestreamActivity mLifestreamActivity;

	public LifestreamMediaView(Context context, View containerView, LinearLayout parent, LifestreamActivity lifestreamActivity, boolean clickable)
	{
		mContext = context;
		mContainerView = containerView;
		mParent = parent;
		mLifestreamActivity = lifestreamActivity;
		mClickable = clickable;

		if (clickable)
		{
			// Only clickable views can be expanded, so only they restore saved toggle state.
			String id = lifestreamActivity.getId();

			// check if the media item for this activity has been expanded earlier
			if (id.equals(Globals.getTempState(LS_MEDIA_VIEW_ACTIVITY_ID)))
			{
				// A missing saved value parses as false, which means expanded.
				mDisplayOneRow = Boolean.parseBoolean(Globals.getTempState(LS_MEDIA_VIEW_ONE_ROW));
			}
			else
			{
				// remove state info for previous lifestream activity
				Globals.removeTempState(LS_MEDIA_VIEW_ACTIVITY_ID);
			}
		}

		// calculate maximum number of media items per row
		WindowManager w = ((Activity)context).getWindowManager();
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();

		// Number of default-size thumbnails plus their 4 px spacers that fit across the display,
		// e.g. a 480 px wide display gives 480 / 54 = 8.
		mMaxMediaItemsPerRow = width / (mThumbnailWidth + PADDING_VIEW_WIDTH);

		// make room for "show more photos" button
		mMaxMediaItemsPerRow--;

		createParts();
    }

	/**
	 * Creates the media plot by adding various objects one at a time.
	 */
	private void createParts()
    {
		List<LifestreamMediaItem> media = mLifestreamActivity.getMedia();
		int len = media.size();

		if (len > 0)
		{
			String type = mLifestreamActivity.getType();

			int count = 0;
			// Items per row. Each pass of the outer loop advances count only while k is at least
			// 1.
			int k = Math.min(len, mMaxMediaItemsPerRow);

			LinearLayout rowLinearLayout = null;


			while (count < len)
			{
				// The first row is always built. Later rows are built only when expanded.
				if (count > 0)
				{
					// if its the second row and we're not expanding the view,
					// then we don't need to display any more rows
					if (mDisplayOneRow)
					{
						break;
					}
				}

				// add  row view to contain media items
				rowLinearLayout = new LinearLayout(mContext);
				rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The bottom margin reuses the 4 px spacer width as the gap between rows.
				lp.setMargins(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_VIEW_WIDTH);
				rowLinearLayout.setLayoutParams(lp);
				rowLinearLayout.setBaselineAligned(false);

				mParent.addView(rowLinearLayout);

				// add each media item to the row one item at a time
				for (int j=0; j<k; j++,count++)
				{
					// Stops the last row early when k does not divide len evenly.
					if (count >= len)
					{
						// the last row doesn't contain as many items
						break;
					}

					LifestreamMediaItem mediaItem = media.get(count);

					String title = mediaItem.getTitle();
					String description = mediaItem.getDescription();

					// add a linear layout to hold the thumbnail
					LinearLayout linearLayout = new LinearLayout(mContext);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setGravity(Gravity.CENTER);
					linearLayout.setBaselineAligned(false);

					rowLinearLayout.addView(linearLayout);

					LinearLayout thumbnailLinearLayout = new LinearLayout(mContext);
					thumbnailLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					thumbnailLinearLayout.setBaselineAligned(false);

					linearLayout.addView(thumbnailLinearLayout);

					// get URL of thumbnail
					String thumbnail = mediaItem.getThumbnail();

					if(!StringUtils.isNullOrEmpty(thumbnail))
					{
						int width = mThumbnailWidth;
						int height = mThumbnailHeight;
						// Video thumbnails are 120x90 instead of 50x50.
						if (type.equals("video"))
						{
							width = mVideoWidth;
							height = mVideoHeight;
						}

						// add the thumbnail view
						final ImageView imageView = new ImageView(mContext);
						imageView.setScaleType(ScaleType.FIT_XY);
						imageView.setPadding(0, 0, 0, 0);

						imageView.setBackgroundDrawable(Globals.sRes.getDrawable(R.drawable.buddy_icon_bg));
						LayoutParams lp1 = new LayoutParams(width,height);
						imageView.setLayoutParams(lp1);

						thumbnailLinearLayout.addView(imageView);

						// add view for some padding
						View v = new View(mContext);
						// The spacer matches the thumbnail's height, so spacing stays even for
						// video sizes.
						v.setLayoutParams(new LayoutParams(PADDING_VIEW_WIDTH, height));
						thumbnailLinearLayout.addView(v);

						// load thumbnail asynchronously
						ImagePoolCallback cb = new ImagePoolCallback()
						{
							// The container view may later show a different activity, so the
							// callback keeps the view and activity it was created for.
							View v = mContainerView;
							LifestreamActivity la = mLifestreamActivity;

							public void onImageUpdate(String tsuri, Drawable bitmap)
							{
								// only set the image if the container still shows the same activity
								final ViewHolder vh = (ViewHolder)v.getTag();
								String id = vh.mLifestreamActivity.getId();

								if (id.equals(la.getId()))
								{
									imageView.setImageDrawable(bitmap);
								}
							}
						};

						// The thumbnail URL is passed as both of the first two arguments.
						mImagePool.loadImageFromPool(thumbnail, thumbnail, null, cb);

						String url = mediaItem.getUrl();
						if (!StringUtils.isNullOrEmpty(url) && mClickable)
						{
							imageView.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
									// open the URL in the web browser
									Utils.openBrowser(mContext, url);

									// "photo" and "photos" report the same action. Other types
									// report nothing.
									if (type.equals("video"))
									{
										mSession.reportAction("LST:ViewVideo");
									}
									else if (type.equals("photo"))
									{
										mSession.reportAction("LST:ViewPhoto");
									}
									else if (type.equals("photos"))
									{
										mSession.reportAction("LST:ViewPhoto");
									}
								}
							});
						}
					}

					TextView textView = null;

					// if only one item, display title
					if (!StringUtils.isNullOrEmpty(title) && len <= 1)
					{
						textView = new TextView(mContext);

						LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						textView.setLayoutParams(lp1);
						textView.setTextColor(Globals.sRes.getColor(R.color.black));
						// Size is in raw pixels here, unlike the show-fewer link, which uses the
						// default scaled unit.
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,12);
						textView.setText(title);
						linearLayout.addView(textView);
					}

					// if title isnt there and only one item, display description
					if (textView == null && !StringUtils.isNullOrEmpty(description) && len <= 1)
					{
						textView = new TextView(mContext);
						LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						textView.setLayoutParams(lp1);
						textView.setPadding(0, 2, 0, 0);
						textView.setTextColor(Globals.sRes.getColor(R.color.black));
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,12);
						textView.setText(description);
						linearLayout.addView(textView);
					}
				}
			}

			// are there more media items?
			if (count != len)
			{
				ImageView imageView = new ImageView(mContext);
				LayoutParams lp = new LayoutParams(mThumbnailWidth,mThumbnailHeight);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ScaleType.CENTER);

				Drawable drawable = Globals.sRes.getDrawable(R.drawable.more_media_icon);
				imageView.setImageDrawable(drawable);

				if (mClickable)
				{
					imageView.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							toggleMoreLessMedia();
						}
					});
				}

				rowLinearLayout.addView(imageView);

			}
			else if (len > k)
			{
				TextView tv = new TextView(mContext);
				tv.setTextColor(Globals.sRes.getColor(R.color.text_links));
				tv.setTextSize(12);
				tv.setPadding(0, 0, 0, 10);
				MyClickableSpan clickableSpan = new MyClickableSpan();

				SpannableStringBuilder spannableStringBuilder =  new SpannableStringBuilder();
				int start = spannableStringBuilder.length();
				spannableStringBuilder.append(mContext.getResources().getString(R.string.show_fewer_photos));
				int end = spannableStringBuilder.length();
				spannableStringBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				tv.setText(spannableStringBuilder);

				MovementMethod m = tv.getMovementMethod();
				// The span's onClick only fires when the TextView uses LinkMovementMethod.
				if ((m == null) || !(m instanceof LinkMovementMethod))
				{
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				}

				mParent.addView(tv);
			}
		}
    }

	/**
	 * Expands and collapses the media plot view.
	 */
	private void toggleMoreLessMedia()
	{
		// The flag is flipped before rebuilding, because createParts reads it.
		mDisplayOneRow = !mDisplayOneRow;

		// destroy and create view again
		mParent.removeAllViews();
		createParts();

		// save toggle state so it can be restored when the view is recreated
		String id = mLifestreamActivity.getId();
		Globals.putTempState(LS_MEDIA_VIEW_ACTIVITY_ID, id);
		// Stored as "true" or "false", and read back with parseBoolean in the constructor.
		Globals.putTempState(LS_MEDIA_VIEW_ONE_ROW, ""+mDisplayOneRow);
	}

	/**
    * Class for the clickable "show fewer" text handling.
    *
    */
	private class MyClickableSpan extends ClickableSpan
	{
		public MyClickableSpan()
		{
			super();
		}

		@Override
		public void onClick(View widget)
		{
			toggleMoreLessMedia();
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
		    // keep the TextView's own text color and draw no underline
		}
	}
}
