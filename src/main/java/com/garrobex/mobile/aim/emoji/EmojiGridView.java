/*
 * Lays the emoji out in as many 48 dp columns as fit, draws each one as a large text key, and
 * sends taps and long presses back to the EmojiPopup that created the grid. The popup decides who
 * is told about the pick.
 */
package com.garrobex.mobile.aim.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garrobex.mobile.aim.emoji.data.Emoji;

/**
 * A page of emoji keys inside EmojiPopup. A tap reports the emoji to the popup's
 * OnEmojiconClickedListener; a long press asks for it in a preview dialog first.
 */
public class EmojiGridView extends GridView
{
	/**
	 * Told which emoji the user picked.
	 */
	public interface OnEmojiconClickedListener
	{
		void onEmojiconClicked(Emoji emojicon);
	}

	private final EmojiPopup mEmojiPopup;

	public EmojiGridView(Context context, Emoji[] emojis, EmojiPopup emojiPopup)
	{
		super(context);
		mEmojiPopup = emojiPopup;

		final float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 48 dp gives
		// 72.5, which becomes 72.
		setColumnWidth((int) (48 * density + 0.5f));
		setNumColumns(AUTO_FIT);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);

		// Resource id 0 is never inflated, because getView builds its own TextView.
		setAdapter(new ArrayAdapter<Emoji>(context, 0, emojis)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView key = (TextView) convertView;
				// A recycled key keeps the gravity, size and padding it got when it was made, so
				// only the text is set for each position.
				if (key == null)
				{
					key = new TextView(getContext());
					key.setGravity(Gravity.CENTER);
					key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
					int pad = (int) (6 * density + 0.5f);
					key.setPadding(0, pad, 0, pad);
				}
				key.setText(getItem(position).getEmoji());
				return key;
			}
		});

		setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mEmojiPopup.onEmojiClicked((Emoji) parent.getItemAtPosition(position));
			}
		});

		setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				mEmojiPopup.showEmojiDialog((Emoji) parent.getItemAtPosition(position));
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}
}
