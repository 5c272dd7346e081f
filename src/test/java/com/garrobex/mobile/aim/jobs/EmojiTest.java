/*
 * Checks emoji in both directions in one conversation. Bob's session sends a message containing
 * PARTY before alice opens the chat. The test then looks into that bubble's text for a single
 * AbsoluteSizeSpan that covers exactly PARTY and is bigger than the input field's text size. Next
 * it types into the field, opens the emoji popup, and checks that the first grid cell is GRIN. It
 * picks that cell, expects GRIN at the cursor, and sends. The SoftKeyboard shadow backs
 * keyboardShown while the picker opens.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.bubble;
import static com.garrobex.mobile.aim.jobs.ChatScreens.keyboardShown;
import static com.garrobex.mobile.aim.jobs.ChatScreens.openChat;
import static com.garrobex.mobile.aim.jobs.ChatScreens.shown;
import static com.garrobex.mobile.aim.jobs.ChatScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.SoftKeyboard;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The emoji picker puts an emoji into the message; emoji received show large in the bubble. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class, SoftKeyboard.class })
public class EmojiTest
{
	// Compared with the span's text below, so the size span must cover exactly these characters.
	private static final String PARTY = "\uD83C\uDF89";
	// Expected as the first cell of the picker grid and appended after "hello ".
	private static final String GRIN = "\uD83D\uDE00";

	@Test
	public void pickedAndReceived()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host host = Host.boot();
		TabHostActivity tabs = host.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");
		bob.sendIm("alice", "party " + PARTY + " time");
		ConversationActivity chat = (ConversationActivity) openChat(host, tabs, "Bob");
		host.await("Bob's message", () -> shown(chat).contains("party " + PARTY + " time"));

		// the emoji is drawn larger than the words around it
		Spanned received = (Spanned) ((TextView) ((ViewGroup) bubble(chat, "party " + PARTY + " time")
				.findViewById(R.id.messageContainer)).getChildAt(0)).getText();
		// Exactly one span in the whole text, so the words around the emoji keep the normal size.
		AbsoluteSizeSpan[] sizes = received.getSpans(0, received.length(), AbsoluteSizeSpan.class);
		assertEquals(1, sizes.length);
		assertEquals(PARTY, received.subSequence(received.getSpanStart(sizes[0]), received.getSpanEnd(sizes[0])).toString());
		assertTrue(sizes[0].getSize() > ((TextView) view(chat).findViewById(R.id.imText)).getTextSize());

		EditText input = view(chat).findViewById(R.id.imText);
		input.setText("hello ");
		// The cursor sits at the end, so the picked emoji is inserted after "hello ".
		input.setSelection(input.length());
		host.click(R.id.imInsertEmoticon);
		keyboardShown(host, chat);
		// The latest popup window shown in the app is the emoji picker, and its content's first
		// child is the grid.
		PopupWindow picker = shadowOf(Host.app()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		GridView grid = (GridView) ((ViewGroup) picker.getContentView()).getChildAt(0);
		assertEquals(GRIN, ((TextView) grid.getChildAt(0)).getText().toString());
		// Position 0 with id 0 is the first cell, the one checked to hold GRIN.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		host.settle();
		assertEquals("hello " + GRIN, input.getText().toString());

		host.click(R.id.imSendButton);
		host.await("the message at Bob", () -> bob.messages().contains("hello " + GRIN));
	}
}
