/*
 * Rebuilds the text on every setText: old size spans are removed, each run of emoji code points
 * with its modifiers gets one absolute size span, and the spanned copy goes to TextView.
 * setEmojiconSize sets the current text again, so the new size applies at once.
 */
package com.garrobex.mobile.aim.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for message text that draws the emoji in it at their own size (setEmojiconSize, in
 * pixels), larger than the words around them. The emoji stay text, drawn by the system font.
 */
public class EmojiTextView extends TextView
{
	/** Emoji size in pixels; 0 leaves emoji at the text size. No initialiser: TextView's
	 * constructor already calls setText. */
	private int mEmojiconSize;

	public EmojiTextView(Context context)
	{
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setEmojiconSize(int pixels)
	{
		mEmojiconSize = pixels;
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		if (mEmojiconSize > 0 && text != null && text.length() > 0)
		{
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			// Removing this view's own spans first means that setting the same spanned text again,
			// as setEmojiconSize does, never stacks two sizes on one emoji.
			for (EmojiSizeSpan old : builder.getSpans(0, builder.length(), EmojiSizeSpan.class))
			{
				builder.removeSpan(old);
			}

			int i = 0;
			while (i < builder.length())
			{
				int codePoint = Character.codePointAt(builder, i);
				if (!isEmoji(codePoint))
				{
					i += Character.charCount(codePoint);
					continue;
				}
				// The run takes in the variation selectors, joiners and skin tones that follow.
				int start = i;
				i += Character.charCount(codePoint);
				while (i < builder.length())
				{
					int next = Character.codePointAt(builder, i);
					// Example: U+1F44D followed by U+1F3FD is four chars. Both code points pass,
					// so one span covers all four and the modifier is drawn at the same size.
					if (!isEmoji(next) && next != 0xFE0F && next != 0x200D && !(next >= 0x1F3FB && next <= 0x1F3FF))
					{
						break;
					}
					i += Character.charCount(next);
				}
				builder.setSpan(new EmojiSizeSpan(mEmojiconSize), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			text = builder;
		}
		super.setText(text, type);
	}

	/**
	 * Pictographs, emoticons, transport and flag symbols, and the dingbats and miscellaneous
	 * symbols that are emoji.
	 */
	private static boolean isEmoji(int codePoint)
	{
		// && binds tighter than ||, so the 0x1F000 to 0x1FAFF block counts without a type check,
		// while the two blocks below it must also be OTHER_SYMBOL.
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
				|| ((codePoint >= 0x2600 && codePoint <= 0x27BF) || (codePoint >= 0x2B00 && codePoint <= 0x2BFF))
						&& Character.getType(codePoint) == Character.OTHER_SYMBOL;
	}

	/** Marks the spans this view set, so a text set again is not spanned twice. */
	private static class EmojiSizeSpan extends AbsoluteSizeSpan
	{
		EmojiSizeSpan(int size)
		{
			super(size);
		}
	}
}
