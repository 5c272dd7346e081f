/*
 * Runs a photo round trip: Alice picks a red JPEG through the attach menu, the chat receives the
 * picker's result and sends it, and Bob receives a store link. Bob sends that link back with its
 * metadata, Alice's chat shows it as a red picture, a tap opens the photo screen, and its save
 * menu writes a 40 pixel wide red file named after the link. photoFromBuddy and red read each
 * result from laid-out views and bitmaps.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.choose;
import static com.garrobex.mobile.aim.jobs.ChatScreens.openChat;
import static com.garrobex.mobile.aim.jobs.ChatScreens.shown;
import static com.garrobex.mobile.aim.jobs.ChatScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.LegacyMediaStore;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.ConversationSinglePhotoDisplayActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A photo from the gallery is uploaded to the photo store and sent as a link; the receiver
 * sees it, opens the photo screen, which shows it, and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class PhotoTest
{
	@Test
	public void sentShownSaved() throws IOException
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		// a phone with its shared storage mounted and a media store
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host host = Host.boot();
		LegacyMediaStore.install();
		TabHostActivity tabs = host.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");
		bob.sendIm("alice", "send me a picture");
		ConversationActivity chat = (ConversationActivity) openChat(host, tabs, "Bob");
		host.await("Bob's message", () -> shown(chat).contains("send me a picture"));

		// a small red picture in the gallery
		File picture = new File(Host.app().getCacheDir(), "red.jpg");
		// Native graphics mode, set on the class, makes this bitmap hold real pixels, so the JPEG
		// written here and the images decoded later can be checked by color.
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (OutputStream out = new FileOutputStream(picture))
		{
			red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		host.click(R.id.imAttachButton);
		// Item 0 of the attach dialog is expected to start a GET_CONTENT pick, which the next
		// lines check and then answer.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.settle();
		Intent pick = host.outside().get(host.outside().size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The result is fed back to the chat as the picker's answer, with the cache file's uri as
		// its data.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		host.settle();
		host.click(R.id.imSendButton);
		host.await("the photo at Bob", () -> !bob.messages().isEmpty());
		// a link to the photo store
		JSONObject photo = bob.events("im").get(0);
		assertTrue(photo.optString("message"), photo.optString("message").startsWith(Host.server().baseUrl() + "fss/file/"));

		// Bob sends the photo back, as he got it
		bob.call("im/sendIM", "t", "alice", "message", photo.optString("message"), "metaData", photo.optString("metaData"),
				"metaDataType", photo.optString("metaDataType"));
		// The link went back with the metaData and metaDataType Bob received, so this wait sees
		// Alice's chat show the same stored photo, red at its center.
		host.await("Bob's photo shown", () -> photoFromBuddy(chat) != null && red(photoFromBuddy(chat)));
		photoFromBuddy(chat).performClick();
		ConversationSinglePhotoDisplayActivity screen = (ConversationSinglePhotoDisplayActivity) host.settle();
		ImageView large = screen.findViewById(R.id.conversation_image);
		host.await("the photo on its screen", () -> red(large));

		choose(host, screen, R.id.menu_save_image);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await("saved", () -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
		// The saved file is named from the link's last path segment plus .jpg: a link ending in
		// /fss/file/x7 gives AIM/x7.jpg under external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "AIM/" + Uri.parse(photo.optString("message")).getLastPathSegment() + ".jpg");
		byte[] bytes = Files.readAllBytes(saved.toPath());
		Bitmap copy = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// Width 40 shows the saved copy keeps the width of the 40 by 30 picture that was sent.
		assertEquals(40, copy.getWidth());
		assertTrue(red(copy));
	}

	/** The picture in the last photo bubble from the other user (with the buddy's icon), or null. */
	private static ImageView photoFromBuddy(ConversationActivity chat)
	{
		// Rows from the buddy are told apart by a visible buddy icon wrapper; across their message
		// containers the last ImageView found wins, so the newest laid-out photo is returned, or
		// null when none is on screen.
		ListView list = view(chat).findViewById(R.id.imConversations);
		ImageView found = null;
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			ViewGroup messages = row.findViewById(R.id.messageContainer);
			boolean fromBuddy = row.findViewById(R.id.buddy_icon_wrapper) != null
					&& row.findViewById(R.id.buddy_icon_wrapper).getVisibility() == View.VISIBLE;
			for (int j = 0; messages != null && fromBuddy && j < messages.getChildCount(); j++)
			{
				if (messages.getChildAt(j) instanceof ImageView)
				{
					found = (ImageView) messages.getChildAt(j);
				}
			}
		}
		return found;
	}

	/** Whether the view shows the red picture. */
	private static boolean red(ImageView view)
	{
		// A drawable that is not a BitmapDrawable counts as not red.
		return view.getDrawable() instanceof BitmapDrawable && red(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	private static boolean red(Bitmap b)
	{
		// Only the center pixel is sampled, with loose bounds to allow for JPEG loss: 250,10,10
		// passes, while 128,128,128 fails, and so does 200,0,0 since red must exceed 200.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
	}
}
