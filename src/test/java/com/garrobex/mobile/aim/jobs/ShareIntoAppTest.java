/*
 * Sends two share intents straight to the app's entry activity while alice is signed in: first
 * plain text, then a JPEG written to the cache directory. Each time the chat set-up screen comes
 * up, pickBob taps Bob, and the resulting conversation is sent to him. The text has to arrive in
 * the input field before sending, and the picture has to reach Bob as a link into the server's
 * file store. Bob's received messages accumulate across both shares, so the second check counts
 * two.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ChatSetupActivity;
import com.garrobex.mobile.aim.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Text or a picture shared from another app starts a chat with it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class ShareIntoAppTest
{
	@Test
	public void sharedTextAndPictureStartChats() throws IOException
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host host = Host.boot();
		host.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");

		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		// The explicit class name delivers the intent to AimActivity itself rather than leaving it
		// to intent resolution.
		share.setClassName(Host.app(), "com.garrobex.mobile.aim.ui.AimActivity");
		host.start(share);
		pickBob(host);
		ConversationActivity chat = host.top(ConversationActivity.class);
		EditText input = view(chat).findViewById(R.id.imText);
		// The shared text is placed in the input field and is only sent when Send is tapped.
		assertEquals("look at this", input.getText().toString());
		host.click(R.id.imSendButton);
		host.await("the text at Bob", () -> bob.messages().contains("look at this"));

		// a picture shared from the gallery
		File picture = new File(Host.app().getCacheDir(), "shared.jpg");
		Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// A small solid blue bitmap, saved as a JPEG.
		blue.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(picture))
		{
			blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A picture is shared as a file URI in EXTRA_STREAM with an image type, instead of as
		// text.
		Intent sharePicture = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		sharePicture.setClassName(Host.app(), "com.garrobex.mobile.aim.ui.AimActivity");
		host.start(sharePicture);
		pickBob(host);
		host.click(R.id.imSendButton);
		// Two, because the text from the first share is already Bob's first message.
		host.await("the picture at Bob", () -> bob.messages().size() == 2);
		// The picture reaches Bob as a link under the server's base URL plus "fss/file/"; the
		// message itself is the failure text.
		assertTrue(bob.messages().get(1), bob.messages().get(1).startsWith(Host.server().baseUrl() + "fss/file/"));
	}

	/** Picks Bob in the list of the chat set-up screen. */
	private static void pickBob(Host host)
	{
		ListView contacts = host.top(ChatSetupActivity.class).findViewById(R.id.contact_list);
		// The contact list fills after the screen opens, so its rows are waited for.
		host.await("the contacts", () -> contacts.getChildCount() > 0);
		View bob = ChatScreens.row(contacts, "Bob", R.id.display_name);
		// The click goes to the row's contact_container view, not to the row itself.
		bob.findViewById(R.id.contact_container).performClick();
		host.settle();
	}
}
