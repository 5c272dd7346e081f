/*
 * Builds on the chat-setup picker. onCreate sets the base's mode flags before the base's own
 * setup, retitles the screen and wires the start button to returnInviteNames, which reads the
 * base's selected contacts.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.aim.R;

import java.util.ArrayList;

/**
 * Contact picker for adding people to an existing group chat. The caller passes the current
 * members as a comma-separated EXTRA_EXCLUDE_NAMES; the start button returns RESULT_OK with the
 * picked AIM ids, comma-separated, in "invite_names".
 */
public class InviteGuestActivity extends ChatSetupActivity
{
	private static final String EXTRA_INVITE_NAMES = "invite_names";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before the base builds its views: only buddies can be invited, and picking several
		// does not turn the screen into a new group chat.
		mType = INVITE_GUEST;
		mBuddiesOnly = true;
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.title)).setText(R.string.add_a_guest);
		Button inviteButton = (Button) findViewById(R.id.button);
		inviteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnInviteNames();
			}
		});
	}

	private void returnInviteNames()
	{
		ArrayList<String> inviteNames = new ArrayList<String>();
		// Ids come out in the order of the selection list.
		for (int i = 0; i < mSelectedContactList.size(); i++)
		{
			inviteNames.add(mSelectedContactList.get(i).getAimId());
		}

		// With nothing picked the click does nothing: no result is set and the screen stays open.
		if (inviteNames.size() > 0)
		{
			Intent data = new Intent();
			// Example: picking "alice" and then "bob" gives "alice,bob".
			data.putExtra(EXTRA_INVITE_NAMES, TextUtils.join(",", inviteNames));
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
