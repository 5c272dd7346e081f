/*
 * Loads bundled fonts from the app's assets into Globals fields. It then uses reflection to
 * replace the platform's default Typeface fields, so views that use the default typeface get these
 * fonts. Globals.sContext must be set before setDefaultFonts is called, since every asset load
 * reads from it.
 */
package com.garrobex.mobile.aim.utils;

import android.graphics.Typeface;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;

import java.lang.reflect.Field;

public final class FontUtils 
{
    public static void setDefaultFonts()
	{
		try
		{
	        Globals.sAdelleSans_Light = Typeface.createFromAsset(Globals.sContext.getAssets(), "fonts/AdelleSans-Light.otf");
	        Globals.sAdelleSans_Regular = Typeface.createFromAsset(Globals.sContext.getAssets(), "fonts/AdelleSans-Regular.otf");
	        Globals.sAdelleSans_SemiBold = Typeface.createFromAsset(Globals.sContext.getAssets(), "fonts/AdelleSans-SemiBold.otf");
	        Globals.sAdelleSans_Thin = Typeface.createFromAsset(Globals.sContext.getAssets(), "fonts/AdelleSans-Thin.otf");
	        Globals.sRoboto_Regular = Typeface.createFromAsset(Globals.sContext.getAssets(), "fonts/Roboto-Regular.ttf");
	 		  
            // The Roboto face is loaded above but not installed as any default.
            final Field defaultField = Typeface.class.getDeclaredField("DEFAULT");
            defaultField.setAccessible(true);
            defaultField.set(null, Globals.sAdelleSans_Light);

            final Field defaultBoldField = Typeface.class.getDeclaredField("DEFAULT_BOLD");
            defaultBoldField.setAccessible(true);
            defaultBoldField.set(null, Globals.sAdelleSans_SemiBold);

            final Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
            sDefaults.setAccessible(true);
            // Typeface.defaultFromStyle indexes this array by style, so NORMAL maps to Light, BOLD
            // to SemiBold, ITALIC to Regular and BOLD_ITALIC to Thin.
            sDefaults.set(null, new Typeface[]{
                    Globals.sAdelleSans_Light,
                    Globals.sAdelleSans_SemiBold,
                    Globals.sAdelleSans_Regular,
                    Globals.sAdelleSans_Thin
                });

        }
		catch (NoSuchFieldException e)
        {
            Log.e("FontsOverride#setDefaultFont", e.getLocalizedMessage());
        }
		catch (IllegalAccessException e)
        {
            Log.e("FontsOverride#setDefaultFont", e.getLocalizedMessage());
        }
		catch (Throwable e)
        {
            // Any failure is only logged; fields set before the failure keep their new values.
            Log.e("FontsOverride#setDefaultFont", e.getLocalizedMessage());
        }
	}
}
