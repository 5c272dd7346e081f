package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.SoftKeyboard;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.MyViewFlipper;
import com.garrobex.mobile.aim.ui.SettingsActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** What the job tests read off the screens and the server, as a user or another session sees it, and the steps they share. */
final class ChatScreens
{
	private ChatScreens()
	{
	}

	/** The text of the activity's text view with the id. */
	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The one Chats row: the name and last message, then the time (one word), the unread count if any and the presence icon. */
	static void assertRow(ListView chats, String start, String end)
	{
		List<String> rows = Lists.rows(chats);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches(Pattern.quote("[placeholderbuddy] " + start + " ") + "\\S+" + Pattern.quote(end)));
	}

	/** Taps a time row of Settings and sets the time in its picker. */
	static void setTime(Host host, int row, int hour, int minute)
	{
		host.click(row);
		pickTime(host, hour, minute);
	}

	/** Sets the time in the picker that shows. */
	static void pickTime(Host host, int hour, int minute)
	{
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/** Taps the Friends tab of the main screen. */
	static void showFriends(Host host, TabHostActivity main)
	{
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(TabHostActivity.FRIENDS_TAB_INDEX).performClick();
		host.settle();
	}

	/** Opens Settings from the menu of the main screen on top. */
	static SettingsActivity openSettings(Host host)
	{
		shadowOf(host.top(TabHostActivity.class)).clickMenuItem(R.id.menu_preferences);
		host.settle();
		return host.top(SettingsActivity.class);
	}

	/** Taps the Chats tab row of the named contact; returns the screen that opens. */
	static Activity openChat(Host host, TabHostActivity tabs, String name)
	{
		ListView chats = tabs.findViewById(R.id.chat_list);
		host.await("a row for " + name, () -> row(chats, name) != null);
		View row = row(chats, name);
		chats.performItemClick(row, chats.getPositionForView(row), 0);
		return host.settle();
	}

	static View row(ListView list, String name)
	{
		return row(list, name, R.id.buddy_name);
	}

	/** The row of the list whose text view with the id shows the name, or null. */
	static View row(ListView list, String name, int id)
	{
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView text = list.getChildAt(i).findViewById(id);
			if (text != null && name.contentEquals(text.getText()))
			{
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The conversation view on screen. */
	static View view(ConversationActivity activity)
	{
		return ((MyViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView();
	}

	/** The message texts the list shows, top to bottom. */
	static List<String> shown(ConversationActivity activity)
	{
		List<String> texts = new ArrayList<>();
		ListView list = view(activity).findViewById(R.id.imConversations);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			collect(list.getChildAt(i), texts);
		}
		return texts;
	}

	private static void collect(View v, List<String> texts)
	{
		if (v.getId() == R.id.messageContainer)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				if (g.getChildAt(i) instanceof TextView && g.getChildAt(i).getVisibility() == View.VISIBLE)
				{
					texts.add(((TextView) g.getChildAt(i)).getText().toString());
				}
			}
		}
		else if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/** The bubble on screen that shows the text, for a long press. */
	static View bubble(ConversationActivity activity, String text)
	{
		ListView list = view(activity).findViewById(R.id.imConversations);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View container = list.getChildAt(i).findViewById(R.id.imConvoLayout);
			if (container != null)
			{
				List<String> texts = new ArrayList<>();
				collect(container, texts);
				if (texts.contains(text))
				{
					return container;
				}
			}
		}
		throw new AssertionError("no bubble \"" + text + "\" in " + shown(activity));
	}

	/** The options menu of the screen's action bar, prepared afresh as when the user opens it. */
	static Menu menu(Host host, Activity activity)
	{
		activity.invalidateOptionsMenu();
		host.settle();
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
	}

	/** Taps an item of the options menu. */
	static Activity choose(Host host, Activity activity, int id)
	{
		Menu menu = menu(host, activity);
		if (menu.findItem(id) == null)
		{
			throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
		}
		menu.performIdentifierAction(id, 0);
		return host.settle();
	}

	/** Taps the item of the options menu with the title. */
	static Activity choose(Host host, Activity activity, String title)
	{
		Menu menu = menu(host, activity);
		for (int i = 0; i < menu.size(); i++)
		{
			if (title.contentEquals(menu.getItem(i).getTitle()))
			{
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return host.settle();
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * The keyboard the app asked for comes up: the window shrinks above it and is laid out again
	 * (SoftKeyboard).
	 */
	static void keyboardShown(Host host, Activity activity)
	{
		if (!SoftKeyboard.isShown())
		{
			throw new AssertionError("the app did not ask for the keyboard");
		}
		activity.getWindow().getDecorView().requestLayout();
		host.settle();
	}

	/** The conversations open on the server, as the conversation events to a session tell them. */
	static Set<String> onServer(Peer session)
	{
		Set<String> open = new TreeSet<>();
		for (JSONObject event : session.events("conversation"))
		{
			JSONArray conversations = event.optJSONArray("conversations");
			for (int i = 0; i < conversations.length(); i++)
			{
				String id = conversations.optJSONObject(i).optString("aimId");
				if (event.optString("operation").equals("delete"))
				{
					open.remove(id);
				}
				else
				{
					open.add(id);
				}
			}
		}
		return open;
	}
}
