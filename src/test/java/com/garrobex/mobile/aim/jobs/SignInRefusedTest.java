/*
 * Opens the sign-in form and tries two refused sign-ins. With only a password, the sign-in button
 * stays disabled, but Done on the keyboard still raises the error dialog. With a wrong password,
 * the sign-in goes ahead, the same error dialog appears, and confirming it returns to the sign-in
 * screen. The shared message helper reads the dialog's standard message view.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AimSignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An empty screen name is refused on the sign-in screen; a wrong password shows the
 * splash's error and leads back to the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInRefusedTest
{
	@Test
	public void emptyNameAndWrongPassword()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host host = Host.boot();
		host.launch();
		host.click(R.id.yay_button);
		AimSignInActivity signIn = host.top(AimSignInActivity.class);
		EditText password = signIn.findViewById(R.id.authpanel_password);
		password.setText("pw-alice");
		// The button stays disabled while the screen name is empty, even with a password entered.
		assertFalse(signIn.findViewById(R.id.authpanel_signin).isEnabled());
		// Done on the password keyboard still goes through the button's check
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle();
		// The error is read from the standard message view of the alert.
		assertEquals("Incorrect username or password.", message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.top(AimSignInActivity.class);

		// Clearing the recorded dialogs makes the later wait see only a new error, not the one
		// from the empty-name attempt.
		ShadowAlertDialog.reset();
		((EditText) signIn.findViewById(R.id.authpanel_username)).setText("alice");
		password.setText("wrong");
		// This time the button is enabled, so a normal tap starts the sign-in.
		host.click(R.id.authpanel_signin);
		host.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Incorrect username or password.", message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling after the confirm lets the app get back to the sign-in screen before it is
		// checked.
		host.settle();
		host.top(AimSignInActivity.class);
	}

	private static String message(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
