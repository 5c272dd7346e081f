/*
 * Drives one conversation from both ends. The server gets two mutual buddies, and a session for
 * bob stores sixteen messages before the app signs in as alice. A second alice session only reads
 * the server's conversation events. The test then works the open ConversationActivity through its
 * history header, typing indicator, text field and send button, polling with host.await on what
 * the views or bob's session report. The history must exist before the chat opens. The Enter
 * setting is changed between leaving and reopening the conversation, so the reopened screen reads
 * the new value.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.openChat;
import static com.garrobex.mobile.aim.jobs.ChatScreens.shown;
import static com.garrobex.mobile.aim.jobs.ChatScreens.view;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * In a conversation, older messages load from the chat log, the unread ones are marked read,
 * a message goes out with Enter or the send button (an empty one does not), the other user's
 * messages and typing show.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class ConversationTest
{
	@Test
	public void sendsReceivesAndLoadsHistory()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host.server().addBuddy("bob", "alice", "Buddies");
		Peer bob = Peer.signIn("bob", "pw-bob");
		// The chat log: one message a second before fifteen later ones, more than the first page
		bob.sendIm("alice", "older");
		// Spins on the whole-second counter (currentTimeMillis divided by 1000) until it moves on.
		// Every following send then starts in a later second than "older". For example, "older" is
		// sent in second 1000 and the loop exits at 1001. Thread.yield keeps the spin from hogging
		// the thread.
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second)
		{
			Thread.yield();
		}
		for (int i = 1; i <= 15; i++)
		{
			bob.sendIm("alice", "old " + i);
		}
		// The host boots only after the messages are stored, so they reach alice as chat-log
		// history rather than as live events.
		Host host = Host.boot();
		TabHostActivity tabs = host.signIn("alice", "pw-alice");
		// This session is never shown on screen; unreadOnServer reads its conversation events.
		Peer aliceElsewhere = Peer.signIn("alice", "pw-alice");
		ConversationActivity conversation = (ConversationActivity) openChat(host, tabs, "Bob");
		// Waits also for the header to drop its loading text, so scrolling to the top below finds
		// an idle header rather than a load in progress.
		host.await("the latest messages", () -> shown(conversation).contains("old 15") && !loading(conversation));
		// 0 means opening the chat marked bob's messages read on the server; -1 would mean no
		// event has mentioned bob yet.
		host.await("read on the server", () -> unreadOnServer(aliceElsewhere) == 0);

		// Scrolled to the top, the history header shows; a tap on it loads older messages
		ListView messages = view(conversation).findViewById(R.id.imConversations);
		messages.setSelection(0);
		host.pass(100);
		assertEquals("old 1", shown(conversation).get(0));
		// At the top of the list the first child is the history header, so this click asks for the
		// older page.
		messages.getChildAt(0).performClick();
		host.await("the older message", () -> shown(conversation).contains("older"));
		assertEquals("older", shown(conversation).get(0));
		// Scrolls back to the newest row before bob's next message arrives.
		messages.setSelection(messages.getCount() - 1);
		host.pass(100);

		bob.sendIm("alice", "fresh news");
		host.await("Bob's new message", () -> shown(conversation).contains("fresh news"));
		// The arguments after the method name go in name, value pairs, as in every call in these
		// tests.
		bob.call("im/setTyping", "t", "alice", "typingStatus", "typing");
		TextView typing = view(conversation).findViewById(R.id.typing_indicator);
		host.await("Bob typing", () -> typing.getVisibility() == View.VISIBLE);
		assertEquals("Bob is typing…", typing.getText().toString());

		EditText input = view(conversation).findViewById(R.id.imText);
		input.setText("sent with enter");
		// Setting text alone, with nothing sent, must make the app tell bob that alice is typing.
		host.await("alice typing at Bob", () -> !bob.events("typing").isEmpty());
		assertEquals("typing", bob.events("typing").get(0).optString("typingStatus"));
		// Only ACTION_DOWN is dispatched. With send-on-Enter on, that alone sends the text and
		// empties the field.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.settle();
		// the field is empty now: the button sends nothing
		view(conversation).findViewById(R.id.imSendButton).performClick();
		input.setText("sent with the button");
		view(conversation).findViewById(R.id.imSendButton).performClick();
		// Exactly two messages at bob proves the click on the empty field sent nothing.
		host.await("both at Bob", () -> bob.messages().size() == 2);
		assertEquals(List.of("sent with enter", "sent with the button"), bob.messages());
		host.await("the sent bubbles", () -> shown(conversation).contains("sent with the button"));
		List<String> shown = shown(conversation);
		// Bob's message is followed by alice's two, in the order they were sent.
		assertEquals(List.of("fresh news", "sent with enter", "sent with the button"), shown.subList(shown.size() - 3, shown.size()));

		// With "send on Enter" off in the settings, Enter no longer sends
		host.back();
		ChatScreens.openSettings(host);
		// One click flips the option, which starts out on, as the Enter send earlier shows.
		host.click(R.id.sendMessageOnEnter);
		host.back();
		ConversationActivity again = (ConversationActivity) openChat(host, tabs, "Bob");
		EditText field = view(again).findViewById(R.id.imText);
		field.setText("not yet");
		// The cursor goes to the end, so the newline Enter inserts lands after "not yet".
		field.setSelection(field.length());
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view(again).findViewById(R.id.imSendButton).performClick();
		// With Enter not sending, only the button click produces this third message.
		host.await("the third at Bob", () -> bob.messages().size() == 3);
		// Enter made a new line in the message instead
		assertEquals("not yet\n", bob.messages().get(2));
	}

	// True while the history header shows the loading_ string, that is while a page is being
	// fetched.
	private static boolean loading(ConversationActivity activity)
	{
		TextView header = view(activity).findViewById(R.id.pull_to_refresh_text);
		return header.getText().toString().equals(activity.getString(R.string.loading_));
	}

	/** Bob's unread count on the server, as the last conversation event to a session tells it. */
	private static int unreadOnServer(Peer session)
	{
		// Stays -1 until an event lists bob. Later events overwrite earlier ones, so events
		// reporting 16 and then 0 give 0.
		int unread = -1;
		for (JSONObject event : session.events("conversation"))
		{
			JSONArray conversations = event.optJSONArray("conversations");
			for (int i = 0; i < conversations.length(); i++)
			{
				if (conversations.optJSONObject(i).optString("aimId").equals("bob"))
				{
					unread = conversations.optJSONObject(i).optInt("unreadCount");
				}
			}
		}
		return unread;
	}
}
