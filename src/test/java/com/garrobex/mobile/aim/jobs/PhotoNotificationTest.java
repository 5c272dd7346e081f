/*
 * Sends a photo from Bob, waits for the notification to gain actions, and checks its title, text,
 * attached picture and the Save image action. Sending that action's intent must make a new toast
 * appear and leave exactly one non-empty jpg in the AIM folder of external storage.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Environment;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A photo message: its notification fetches and shows the picture, and the notification's "Save
 * image" action has the photo service save it on the device.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhotoNotificationTest
{
	@Test
	public void photoShowsInTheNotificationAndItsActionSavesIt() throws IOException, PendingIntent.CanceledException
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host.server().addBuddy("alice", "bob", "Friends");
		Peer bob = Peer.signIn("bob", "pw");
		Host host = Host.boot();
		// the device's external storage, where the photo goes, is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.signIn("alice", "pw");

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40 by 30 PNG is enough, since only its arrival and its saving are checked, not
		// its pixels.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		bob.sendPhoto("alice", "", png.toByteArray());
		// Waiting for actions rather than any notification lets the checks below read the picture
		// and the Save image action at once.
		host.await("the photo in the notification", () -> message() != null && message().actions != null);
		Notification n = message();
		assertEquals("Bob", StatusBar.title(n));
		assertEquals("Attachment", StatusBar.text(n));
		assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
		assertEquals("Save image", n.actions[1].title.toString());

		// The toast count is taken before the action is sent, so the wait below only passes on a
		// toast that follows it.
		int toasts = ShadowToast.shownToastCount();
		n.actions[1].actionIntent.send();
		File album = new File(Environment.getExternalStorageDirectory(), "AIM");
		// the service shows its toast once the file is written
		host.await("the toast", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Saved successfuly in " + album + " directory", ShadowToast.getTextOfLatestToast());
		// The folder must hold exactly one file, so a second save or an earlier file there would
		// fail this check.
		assertEquals(1, album.list().length);
		assertTrue(album.list()[0].endsWith(".jpg"));
		assertTrue(new File(album, album.list()[0]).length() > 0);
	}
}
