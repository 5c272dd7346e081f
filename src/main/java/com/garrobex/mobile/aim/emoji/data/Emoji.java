/*
 * Turns each code point of the fixed table into a String once, at construction. getAll() wraps the
 * whole table in fresh objects for the picker grid, which shows getEmoji() as key text.
 */
package com.garrobex.mobile.aim.emoji.data;

/**
 * One emoji of the conversation's emoji picker, kept as its Unicode text. The picker offers the
 * common emoji of CODE_POINTS, drawn by the system font.
 */
public class Emoji
{
	/** The emoji the picker offers, in picker order. */
	private static final int[] CODE_POINTS = {
		0x1F600, 0x1F603, 0x1F604, 0x1F601, 0x1F606, 0x1F605, 0x1F602, 0x1F642,
		0x1F609, 0x1F60A, 0x1F607, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F914,
		0x1F610, 0x1F644, 0x1F60F, 0x1F622, 0x1F62D, 0x1F621, 0x1F631, 0x1F634,
		0x1F637, 0x1F44D, 0x1F44E, 0x1F44B, 0x1F44F, 0x1F64F, 0x1F4AA, 0x2764,
		0x1F494, 0x1F525, 0x2B50, 0x1F389, 0x1F381, 0x1F382, 0x2615, 0x1F355,
		0x1F37A, 0x1F436, 0x1F431, 0x1F31E, 0x1F319, 0x1F308, 0x1F4AF, 0x2705
	};

	private final String mEmoji;

	public Emoji(int codePoint)
	{
		// Character.toChars gives two chars, a surrogate pair, for code points above 0xFFFF such
		// as 0x1F600, and one char for 0x2764.
		mEmoji = new String(Character.toChars(codePoint));
	}

	/**
	 * The emoji as text, one code point (one or two chars).
	 */
	public String getEmoji()
	{
		return mEmoji;
	}

	/**
	 * A new array of every emoji the picker offers.
	 */
	public static Emoji[] getAll()
	{
		Emoji[] all = new Emoji[CODE_POINTS.length];
		for (int i = 0; i < CODE_POINTS.length; i++)
		{
			all[i] = new Emoji(CODE_POINTS[i]);
		}
		return all;
	}
}
