/*
 * Boots the app under Robolectric against the server replacement, lets half a second pass, and
 * prints the server address, the account and a description of the screen. It then draws the top
 * activity's decor view into a bitmap and writes that as a PNG file. The account is added before
 * the host boots, so the server already knows it when the app first reaches it.
 */
package com.garrobex.mobile.aim;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app the way Android would, under Robolectric: the server replacement with one account,
 * the settings file, MainApplication and the launcher activity. Prints what the screen shows and
 * writes a picture of it. Run: mvn -q test -Dtest='Launcher$Driver' (README.md).
 */
public final class Launcher
{
	/**
	 * The account the driver creates and prints, public so other classes can reach the same
	 * values.
	 */
	public static final String SCREEN_NAME = "aimuser";
	public static final String PASSWORD = "password1";

	@RunWith(RobolectricTestRunner.class)
	@LazyApplication(LazyApplication.LazyLoad.ON)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public static class Driver
	{
		/**
		 * The qualifiers fix a 360 by 640 dp screen at xhdpi, so the decor view, and with it the
		 * bitmap, measures 720 by 1280 pixels (density 2); NATIVE graphics make draw put real
		 * pixels into it.
		 */
		@Test
		public void launch() throws IOException
		{
			Host.server().addAccount(SCREEN_NAME, PASSWORD, "AIM User");
			Host host = Host.boot();
			host.launch();
			host.pass(500);
			System.out.println("Server: " + Host.server().baseUrl() + "  account: " + SCREEN_NAME + " / " + PASSWORD);
			System.out.println(host.describe());
			Activity top = host.top();
			View root = top.getWindow().getDecorView();
			// The decor view has been laid out by launch and pass; with a zero width or height,
			// createBitmap would throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The system property screen.png overrides the output path, which otherwise falls
			// under target.
			String png = System.getProperty("screen.png", "target/screen.png");
			try (OutputStream out = new FileOutputStream(png))
			{
				// PNG is lossless, so the quality argument of 100 has no effect on the picture.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the screen: " + png);
		}
	}
}
