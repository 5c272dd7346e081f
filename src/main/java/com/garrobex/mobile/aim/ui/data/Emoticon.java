/*
 * Loads sixteen small emoticon drawables into a static array indexed by the EMOTICON_* codes 0 to
 * 15, and returns one by code. The first getEmoticonDrawable call fills the array through the
 * global context, and later calls reuse the same Drawable instances. Codes outside 0 to 15 return
 * null.
 */
package com.garrobex.mobile.aim.ui.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;

public final class Emoticon {

    /**
     * Each code is also the array index given to its drawable in initEmoticons, so adding an
     * emoticon needs both a new constant and a new slot.
     */
    public static final int EMOTICON_SMILE = 0;

    public static final int EMOTICON_FROWN = 1;

    public static final int EMOTICON_STICKING_TONGUE_OUT = 2;

    public static final int EMOTICON_BIG_GRIN = 3;

    public static final int EMOTICON_EMBARRASSED = 4;

    public static final int EMOTICON_FOOT_IN_MOUTH = 5;

    public static final int EMOTICON_MONEY_WHERE_MOUTH_IS = 6;

    public static final int EMOTICON_KISSY_FACE = 7;

    public static final int EMOTICON_LIPS_ARE_SEALED = 8;

    public static final int EMOTICON_HMMMM = 9;

    public static final int EMOTICON_CRYING = 10;

    public static final int EMOTICON_WINK = 11;

    public static final int EMOTICON_UH_OH = 12;

    public static final int EMOTICON_YELLING = 13;

    public static final int EMOTICON_ANGEL = 14;

    public static final int EMOTICON_JOE_COOL = 15;

    /**
     * Shared by every caller and null until the first request.
     */
    private static Drawable[] mEmoticonDrawables = null;

    private static void initEmoticons(Context context) {

        // Filling happens only while the array is null, so repeated calls do not reload resources.
        if (mEmoticonDrawables == null) {

            // Sixteen slots, one per code from 0 through 15.
            mEmoticonDrawables = new Drawable[16];

            mEmoticonDrawables[0] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_smile);

            mEmoticonDrawables[1] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_frown);

            mEmoticonDrawables[2] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_sticking_tongue_out);

            mEmoticonDrawables[3] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_big_grin);

            mEmoticonDrawables[4] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_embarrassed);

            mEmoticonDrawables[5] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_foot_in_mouth);

            mEmoticonDrawables[6] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_money_where_mouth_is);

            mEmoticonDrawables[7] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_kissy_face);

            mEmoticonDrawables[8] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_lips_are_sealed);

            mEmoticonDrawables[9] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_hmmmm);

            mEmoticonDrawables[10] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_crying);

            mEmoticonDrawables[11] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_wink);

            mEmoticonDrawables[12] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_uh_oh);

            mEmoticonDrawables[13] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_yelling);

            mEmoticonDrawables[14] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_angel);

            mEmoticonDrawables[15] = context.getResources().getDrawable(R.drawable.ic_emoticon_small_joe_cool);

        }
    }

    public static Drawable getEmoticonDrawable(int mood) {

        if (mEmoticonDrawables == null)
            initEmoticons(Globals.sContext);

        // Bounds check on the code: mood 3 returns the big grin drawable, while -1 or 16 returns
        // null instead of throwing.
        return (mood >= 0 && mEmoticonDrawables.length > 0 && mood < mEmoticonDrawables.length) ? mEmoticonDrawables[mood]
                : null;
    }
}
