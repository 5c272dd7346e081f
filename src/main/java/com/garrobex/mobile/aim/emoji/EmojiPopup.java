/*
 * Builds a vertical layout with the emoji grid above a right-aligned backspace key and shows it as
 * a non-focusable popup whose height follows the last measured soft keyboard.
 * setSizeForSoftKeyboard() must be called once to start measuring; it keeps mKeyBoardOpen and
 * mKeyBoardHeight current and resizes the popup. Callers show the popup with
 * showAtBottomPending(), which waits for the keyboard when it is closed. Callers also register
 * listeners for picks, backspace, keyboard changes and the end of the preview dialog. Every
 * listener is optional, and a missing one leaves that action unreported.
 */
package com.garrobex.mobile.aim.emoji;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrobex.mobile.aim.emoji.data.Emoji;

/**
 * The conversation screen's emoji keyboard: a PopupWindow laid over the soft keyboard's area,
 * with a grid of emoji and a backspace key. It follows the soft keyboard through the layout of
 * rootView (open or closed, and its height, which becomes the popup's height). A long press on an
 * emoji shows it in a dialog; after the dialog's OK (which picks it) or Cancel the
 * OnDialogCancelOkClickedListener brings the keyboard and the popup back.
 */
public class EmojiPopup extends PopupWindow
{
	/** The smallest height difference, in dp, that counts as an open soft keyboard. */
	private static final int MIN_KEYBOARD_HEIGHT_DP = 100;
	/** Popup height until the keyboard has been seen, in dp. */
	private static final int DEFAULT_HEIGHT_DP = 250;

	private final View mRootView;
	private final Context mContext;
	/**
	 * Pixel height used for the popup; it starts at DEFAULT_HEIGHT_DP and then follows each
	 * measured keyboard.
	 */
	private int mKeyBoardHeight;
	private boolean mKeyBoardOpen;
	/**
	 * Set when a show was asked for while the keyboard was closed; the next keyboard-open layout
	 * consumes it, or dismiss() clears it.
	 */
	private boolean mPendingOpen;

	private OnSoftKeyboardOpenCloseListener mOnSoftKeyboardOpenCloseListener;
	private EmojiGridView.OnEmojiconClickedListener mOnEmojiconClickedListener;
	private OnEmojiBackspaceClickedListener mOnEmojiBackspaceClickedListener;
	private OnDialogCancelOkClickedListener mOnDialogCancelOkClickedListener;

	public interface OnSoftKeyboardOpenCloseListener
	{
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	public interface OnEmojiBackspaceClickedListener
	{
		void onEmojiBackspaceClicked(View v);
	}

	public interface OnDialogCancelOkClickedListener
	{
		void onDialogCancelOkClicked(View v);
	}

	/**
	 * @param rootView a view of the screen whose window the keyboard resizes; the popup is shown
	 *            at the bottom of its window
	 */
	public EmojiPopup(View rootView, Context context)
	{
		super(context);
		mRootView = rootView;
		mContext = context;

		float density = context.getResources().getDisplayMetrics().density;
		// Example: at density 3, 250 dp gives 750.5, which becomes 750 pixels.
		mKeyBoardHeight = (int) (DEFAULT_HEIGHT_DP * density + 0.5f);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));

		EmojiGridView grid = new EmojiGridView(context, Emoji.getAll(), this);
		// Height 0 with weight 1 gives the grid all the space the backspace key leaves.
		content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		// U+232B ERASE TO THE LEFT
		TextView backspace = new TextView(context);
		backspace.setText("\u232B");
		backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		backspace.setGravity(Gravity.CENTER);
		int pad = (int) (8 * density + 0.5f);
		backspace.setPadding(pad * 2, pad, pad * 2, pad);
		backspace.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnEmojiBackspaceClickedListener != null)
				{
					mOnEmojiBackspaceClickedListener.onEmojiBackspaceClicked(v);
				}
			}
		});
		LinearLayout.LayoutParams backspaceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backspaceParams.gravity = Gravity.END;
		content.addView(backspace, backspaceParams);

		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(mKeyBoardHeight);
		// The message field keeps the focus and the keyboard stays up underneath.
		setFocusable(false);
	}

	/**
	 * Starts following the soft keyboard: each layout of the root view compares the window's
	 * visible frame with the screen; a gap of more than MIN_KEYBOARD_HEIGHT_DP is the keyboard.
	 */
	public void setSizeForSoftKeyboard()
	{
		// Each call registers another listener on the root view's tree, so this belongs in setup
		// and should run once.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = mRootView.getRootView().getHeight();
				// Example: a root height of 2400, a visible frame ending at 1500 and no navigation
				// bar give 900. At density 3 that is above the 300 pixel threshold, so it counts
				// as an open keyboard 900 pixels high.
				int heightDifference = screenHeight - r.bottom - getNavigationBarHeight();
				float density = mContext.getResources().getDisplayMetrics().density;

				if (heightDifference > MIN_KEYBOARD_HEIGHT_DP * density)
				{
					mKeyBoardHeight = heightDifference;
					// setHeight only affects the next show, so a popup already on screen is
					// resized with update().
					setHeight(mKeyBoardHeight);
					if (isShowing())
					{
						update(ViewGroup.LayoutParams.MATCH_PARENT, mKeyBoardHeight);
					}
					boolean wasOpen = mKeyBoardOpen;
					mKeyBoardOpen = true;
					// Listeners hear only changes: repeated layouts with the keyboard still open
					// do not call onKeyboardOpen again.
					if (!wasOpen && mOnSoftKeyboardOpenCloseListener != null)
					{
						mOnSoftKeyboardOpenCloseListener.onKeyboardOpen(mKeyBoardHeight);
					}
					// The pending show runs only after the height was set above, so the popup
					// opens at the keyboard's size.
					if (mPendingOpen)
					{
						mPendingOpen = false;
						showAtBottom();
					}
				}
				else
				{
					boolean wasOpen = mKeyBoardOpen;
					mKeyBoardOpen = false;
					if (wasOpen && mOnSoftKeyboardOpenCloseListener != null)
					{
						mOnSoftKeyboardOpenCloseListener.onKeyboardClose();
					}
				}
			}
		});
	}

	/**
	 * Height of the system navigation bar, which the visible frame leaves out too.
	 */
	private int getNavigationBarHeight()
	{
		// When no such platform dimension exists the lookup returns 0, and no bar height is
		// subtracted.
		int id = mContext.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (id == 0)
		{
			return 0;
		}
		int screenHeight = mRootView.getRootView().getHeight();
		int displayHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		// The bar is counted only when the window reaches below the display area it reports.
		return screenHeight > displayHeight ? mContext.getResources().getDimensionPixelSize(id) : 0;
	}

	public boolean isKeyBoardOpen()
	{
		return mKeyBoardOpen;
	}

	/**
	 * Shows the popup at the bottom of the root view's window, over the keyboard.
	 */
	public void showAtBottom()
	{
		showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Shows the popup now if the keyboard is open, otherwise as soon as it opens.
	 */
	public void showAtBottomPending()
	{
		// Relies on mKeyBoardOpen, which stays false until the listener of setSizeForSoftKeyboard
		// sees a keyboard.
		if (isKeyBoardOpen())
		{
			showAtBottom();
		}
		else
		{
			mPendingOpen = true;
		}
	}

	@Override
	public void dismiss()
	{
		// Clearing the flag stops a later keyboard opening from showing a popup that was dismissed
		// in the meantime.
		mPendingOpen = false;
		super.dismiss();
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener)
	{
		mOnSoftKeyboardOpenCloseListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiGridView.OnEmojiconClickedListener listener)
	{
		mOnEmojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiBackspaceClickedListener listener)
	{
		mOnEmojiBackspaceClickedListener = listener;
	}

	public void setOnDialogCancelOKClickedListener(OnDialogCancelOkClickedListener listener)
	{
		mOnDialogCancelOkClickedListener = listener;
	}

	/**
	 * A key of the grid was tapped.
	 */
	void onEmojiClicked(Emoji emoji)
	{
		if (mOnEmojiconClickedListener != null)
		{
			mOnEmojiconClickedListener.onEmojiconClicked(emoji);
		}
	}

	/**
	 * A key of the grid was held: shows the emoji large; OK picks it. Either button then hands
	 * back to the conversation through the OnDialogCancelOkClickedListener.
	 */
	void showEmojiDialog(final Emoji emoji)
	{
		final TextView preview = new TextView(mContext);
		preview.setText(emoji.getEmoji());
		preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
		preview.setGravity(Gravity.CENTER);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// The pick is reported before the dialog closes and before the follow-up
					// listener runs, so the chosen emoji is already in place when the conversation
					// takes over again.
					onEmojiClicked(emoji);
				}
				dialog.dismiss();
				if (mOnDialogCancelOkClickedListener != null)
				{
					// The preview view is passed as the View argument; it is the dialog's content,
					// not a key of the grid.
					mOnDialogCancelOkClickedListener.onDialogCancelOkClicked(preview);
				}
			}
		};

		new AlertDialog.Builder(mContext)
				.setView(preview)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.show();
	}
}
