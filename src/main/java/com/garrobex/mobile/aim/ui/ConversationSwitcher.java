/*
 * Shows a horizontally scrolling row of buddy icons, one per conversation, inside a scroll view
 * with left and right arrow images that hint at hidden icons. init must run first: it finds the
 * child views, creates the inner row that holds the icons and decodes the arrow bitmaps.
 * loadBuddies and updateOrAppend fill the row and request icons from the ImagePool; selectBuddy
 * and centerBuddy scroll it. updateArrows recomputes the cached scroll limit and unread
 * thresholds, and the scroll view calls it on every scroll. The selected icon is shared through
 * the static BuddyImageView.currentSelected.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.data.Conversation;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.models.ImagePool;

import java.util.List;

/**
 * Horizontal loop of user icons
 * 
 */
public class ConversationSwitcher extends LinearLayout implements ImagePool.ImagePoolCallback
{
	/**
	 * Lets the first onDraw recompute arrows and center the selection once layout has given the
	 * views real sizes.
	 */
	private boolean mFirstDraw = true;

	private LinearLayout mLinearLayout;
	private Context mContext;
	private ConversationSwitcherScrollView mHorizontalScrollView;

	/**
	 * Scroll offsets at which an unread conversation goes off-screen; updateArrows sets them and
	 * scroll updates reuse them.
	 */
	private int mLeftUnreadIMsThreshold;
	private int mRightUnreadIMsThreshold;

	private ImagePool mImagePool;
	/**
	 * Content width minus viewport width: the largest usable scrollX. For example, a 500 px row in
	 * a 320 px viewport gives 180.
	 */
	private int mMaxScrollAmount;
	private ImageView mLeftArrowView;
	private ImageView mRightArrowView;

	public ConversationSwitcher(Context c)
	{
		super(c);
		mContext = c;
	}

	public ConversationSwitcher(Context c, AttributeSet attrs)
	{
		super(c, attrs);
		mContext = c;
	}

	/** This method should be invoked by a first client of ConversationSwitch before any other calls on the object. */
	public void init(ImagePool pool)
	{
		// These lookups only succeed once the layout holding the arrows and scroll view has been
		// inflated into this view.
		mLeftArrowView = (ImageView) findViewById(R.id.conversationswitcher_leftarrow);
		mHorizontalScrollView = (ConversationSwitcherScrollView) findViewById(R.id.conversationswitcher_scrollview);
		mHorizontalScrollView.setSmoothScrollingEnabled(true);

		mRightArrowView = (ImageView) findViewById(R.id.conversationswitcher_rightarrow);

		setFocusable(true);

		// The scroll view's single child; every BuddyImageView is added to this row and cast back
		// from it.
		mLinearLayout = new LinearLayout(mContext);

		mHorizontalScrollView.addView(mLinearLayout);

		mImagePool = pool;

		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);

		// Passes focus on to the currently selected icon, if there is one, so keyboard focus lands
		// on an icon rather than on the container.
		this.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				BuddyImageView current = BuddyImageView.currentSelected;
				if (current != null)
					current.requestFocus();
			}
		});
		Resources r = mContext.getResources();

		// Decoded once here and reused by updateArrows, which switches between these three
		// bitmaps.
		leftArrow = BitmapFactory.decodeResource(r, R.drawable.conversationswitcher_leftarrow);
		rightArrow = BitmapFactory.decodeResource(r, R.drawable.conversationswitcher_rightarrow);
		overflowAlert = BitmapFactory.decodeResource(r, R.drawable.conversationswitcher_overflow_alert);
	}

	/** Centers the currently selected user */
	public void centerBuddy()
	{
		BuddyImageView current = BuddyImageView.currentSelected;
		if (current != null)
		{
			// Works in the row's coordinates. For an icon spanning 200 to 250 in a 320 px
			// viewport, the center is 225 and the scroll target is 225 - 160 = 65, then clamped to
			// 0..mMaxScrollAmount.
			int center = (current.getLeft() + current.getRight()) / 2;

			int newPosition = center - mHorizontalScrollView.getWidth() / 2;

			if (newPosition < 0)
			{
				newPosition = 0;
			}
			else if (newPosition > mMaxScrollAmount)
			{
				newPosition = mMaxScrollAmount;
			}
			mHorizontalScrollView.scrollTo(newPosition, 0);
		}
		// Runs even without a selection, so the arrows always reflect the current scroll.
		updateArrows(true, true);
	}

	/** Rebuild the conversation switch */
	public void loadBuddies(List<Conversation> convos, UserProxy user)
	{
		mLinearLayout.removeAllViews();
		// Clears the shared selection because the icons it could point to have just been removed.
		BuddyImageView.currentSelected = null;

		for (Conversation c : convos)
		{
			// The third argument is true when this conversation's buddy has the same AIM id as the
			// given user, ignoring case.
			final BuddyImageView biv = new BuddyImageView(mContext, c.getBuddy(), c.getBuddy().getUser().getAimId().equalsIgnoreCase(user.getUser().getAimId()));

			mLinearLayout.addView(biv);

			loadIconFromPool(biv);
		}
		updateArrows(true, true);
	}

	private void loadIconFromPool(final BuddyImageView biv)
	{
		// An icon with a URL is fetched through the pool, keyed by AIM id; an icon without one
		// gets the placeholder drawn straight away.
		String buddyIconUrl = biv.mBuddyInfo.getUser().getBuddyIconURL();

		if (!StringUtil.isNullOrEmpty(buddyIconUrl))
		{
			final BuddyImageView tempBiv = biv;

			mImagePool.loadImageFromPool(biv.mBuddyInfo.getUser().getAimId(), buddyIconUrl, null, new ImagePool.ImagePoolCallback()
			{
				public void onImageUpdate(String imageId, Drawable d)
				{
					// Renders the pooled drawable into a fresh square bitmap of 25 dp, which the
					// icon draws from mBitmap.
					Drawable drawable = d.mutate();
					int iconSize = convertToPixelValueHelper(25);
					Bitmap b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
					drawable.setBounds(0, 0, iconSize, iconSize);
					Canvas canvas = new Canvas(b);
					drawable.draw(canvas);
					tempBiv.mBitmap = b;
					tempBiv.invalidate();
				}
			});
		}
		else
		{
			loadIcon(biv, mContext.getResources().getDrawable(R.drawable.placeholderbuddy));
		}
	}

	// Called when imagepool resyncs avatars
	@Override
	public void onImageUpdate(String imageId, Drawable d)
	{
		// Updates only the first icon whose AIM id exactly matches the pool's image id.
		if (mLinearLayout != null)
		{
			int childCount = mLinearLayout.getChildCount();

			for (int i = 0; i < childCount; i++)
			{
				BuddyImageView biv = (BuddyImageView) mLinearLayout.getChildAt(i);

				if (imageId.equals(biv.mBuddyInfo.getUser().getAimId()))
				{
					loadIcon(biv, d);
					break;
				}
			}
		}
	}

	public void loadIcon(BuddyImageView biv, Drawable d)
	{
		Drawable drawable = d.mutate();
		// For example, 25 dp at density 1.5 gives 37 px, since the cast truncates 37.5.
		int iconSize = convertToPixelValueHelper(25);
		Bitmap b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, iconSize, iconSize);
		Canvas canvas = new Canvas(b);
		drawable.draw(canvas);
		biv.mBitmap = b;
		biv.invalidate();
	}

	/** Select a BuddyImageView */
	public void selectBuddy(UserProxy buddy)
	{
		if (mLinearLayout != null)
		{
			int childCount = mLinearLayout.getChildCount();
			BuddyImageView biv;
			for (int i = 0; i < childCount; i++)
			{
				biv = (BuddyImageView) mLinearLayout.getChildAt(i);

				if (biv.mBuddyInfo.getUser().getAimId().equalsIgnoreCase(buddy.getUser().getAimId()))
				{
					biv.select();

					int left = biv.getLeft();

					// Keeps an 8 px margin. If scrollX is 100 and the icon's left edge is 104,
					// then 100 > 96, so the view scrolls to 96. In that case the right edge is not
					// checked.
					if (mHorizontalScrollView.getScrollX() > left - 8)
					{ // Left is partially out of visible area
						int newPosition = left - 8;
						if (newPosition < 0)
							newPosition = 0;
						mHorizontalScrollView.scrollTo(newPosition, 0);
						return;
					}

					int right = biv.getRight();

					if (mHorizontalScrollView.getScrollX() + mHorizontalScrollView.getWidth() < right + 8)
					{ // Right is partially out of visible area
						// Aligns the icon's right edge 8 px inside the viewport, capped at the
						// cached maximum scroll.
						int newPosition = right + 8 - mHorizontalScrollView.getWidth();
						if (newPosition > mMaxScrollAmount)
							newPosition = mMaxScrollAmount;
						mHorizontalScrollView.scrollTo(newPosition, 0);
					}
					return;
				}
			}
			invalidate();
		}
	}

	public void updateArrows(boolean calculateMaxScrollAmount, boolean calculateUnreadIMsThreshold)
	{// Update arrow Bitmap
		int scrollX = mHorizontalScrollView.getScrollX();

		// Find the max amount that can be scrolled (length outside of visible area)
		if (calculateMaxScrollAmount || mMaxScrollAmount == 0)
		{
			// Also recomputed whenever the cached value is still 0, for example if it was first
			// computed before layout.
			mMaxScrollAmount = (mLinearLayout.getRight() - mLinearLayout.getLeft()) - (mHorizontalScrollView.getRight() - mHorizontalScrollView.getLeft());
		}

		// Find left and right thresholds of an unread IM when scrolling left or right
		if (calculateUnreadIMsThreshold)
		{
			BuddyImageView biv;
			// The sentinel values mean that with no unread conversations, neither arrow can show
			// the alert, since scrollX never exceeds MAX_VALUE or drops below 0.
			mLeftUnreadIMsThreshold = Integer.MAX_VALUE;
			mRightUnreadIMsThreshold = 0;
			int childCount = mLinearLayout.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				biv = (BuddyImageView) mLinearLayout.getChildAt(i);
				if (biv.mBuddyInfo.getUnreadIMs() > 0)
				{
					if (mLeftUnreadIMsThreshold == Integer.MAX_VALUE)
						mLeftUnreadIMsThreshold = biv.getLeft();
					// Keeps overwriting, so it ends as the scroll offset at which the last unread
					// icon's right edge reaches the viewport's right edge.
					mRightUnreadIMsThreshold = biv.getRight() - (mHorizontalScrollView.getRight() - mHorizontalScrollView.getLeft());
				}
			}
		}

		// Change arrows
		if (scrollX > 8)
			mLeftArrowView.setImageBitmap(scrollX > mLeftUnreadIMsThreshold ? overflowAlert : leftArrow);
		else
			mLeftArrowView.setImageBitmap(null);

		// Same 8 px margin at the far end. The alert shows while the last unread icon still lies
		// beyond the right side.
		if (scrollX < mMaxScrollAmount - 8)
			mRightArrowView.setImageBitmap((scrollX < mRightUnreadIMsThreshold) ? overflowAlert : rightArrow);
		else
			mRightArrowView.setImageBitmap(null);

		mLeftArrowView.invalidate();
		mRightArrowView.invalidate();
	}

	/** If buddy icon exists in switcher, update. Else, add buddy icon to end of switcher */
	public void updateOrAppend(UserProxy buddy)
	{
		if (mLinearLayout != null && buddy != null)
		{
			int childCount = mLinearLayout.getChildCount();
			BuddyImageView biv;
			UserProxy uiu;
			for (int i = 0; i < childCount; i++)
			{
				biv = (BuddyImageView) mLinearLayout.getChildAt(i);

				uiu = (biv != null) ? biv.mBuddyInfo : null;

				// Matching is by AIM id, ignoring case. An existing icon is only redrawn, and only
				// the unread thresholds are recomputed.
				if (uiu != null && StringUtil.equalsIgnoreCase(uiu.getAimId(), buddy.getAimId()))
				{
					biv.invalidate();
					updateArrows(false, true);
					return;
				}
			}

			// A new icon always goes at the end of the row, so the content width changes and the
			// maximum scroll is recomputed.
			biv = new BuddyImageView(mContext, buddy, false);

			mLinearLayout.addView(biv);
			loadIconFromPool(biv);
			updateArrows(true, true);
			invalidate();
		}
	}

	private Bitmap leftArrow;
	private Bitmap rightArrow;
	private Bitmap overflowAlert;

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mFirstDraw)
		{
			updateArrows(true, true);
			centerBuddy();
			mFirstDraw = false;
		}
	}

	/** Update buddy icons during resume */
	void resume()
	{
		if (mLinearLayout != null)
		{
			int childCount = mLinearLayout.getChildCount();

			for (int i = 0; i < childCount; i++)
			{
				BuddyImageView biv = (BuddyImageView) mLinearLayout.getChildAt(i);
				// Requests icons again for every buddy that has a URL. Icons without one keep
				// whatever bitmap they already have.
				String buddyIconUrl = biv.mBuddyInfo.getUser().getBuddyIconURL();
				if (!StringUtil.isNullOrEmpty(buddyIconUrl))
				{
					final BuddyImageView tempBiv = biv;
					mImagePool.loadImageFromPool(biv.mBuddyInfo.getUser().getAimId(), buddyIconUrl, null, new ImagePool.ImagePoolCallback()
					{
						public void onImageUpdate(String i, Drawable d)
						{
							Drawable drawable = d.mutate();
							int iconSize = convertToPixelValueHelper(25);
							Bitmap b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
							drawable.setBounds(0, 0, iconSize, iconSize);
							Canvas canvas = new Canvas(b);
							drawable.draw(canvas);
							tempBiv.mBitmap = b;
							tempBiv.invalidate();
						}
					});
				}
			}
		}
	}

	void pause()
	{
	}

	/**
	 * Cached display density; 0 means not yet read.
	 */
	private float mScale = 0;

	private int convertToPixelValueHelper(int dp)
	{
		if (mContext != null)
		{
			// Density is only read from an Activity context. Otherwise the dp value is returned
			// unchanged as pixels.
			if (mContext instanceof Activity)
			{
				if (mScale == 0)
				{
					DisplayMetrics m = new DisplayMetrics();
					((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(m);
					mScale = m.density;
				}
			}
		}
		return (mScale != 0) ? (int) (mScale * dp) : dp;
	}

}
