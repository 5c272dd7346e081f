package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AimSignInActivity;
import com.garrobex.mobile.aim.ui.CreateAccountUsingEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Creating an account, the refusals: Sign up is off while a required field is empty; a name the server already has
 * brings the "Already registered" dialog and no success for the sign-in screen; the dialog's button returns to
 * sign-in with the address filled in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CreateAccountTakenNameTest
{
	@Test
	public void emptyFieldAndTakenName()
	{
		Host.server().addAccount("ann@example.com", "pw-ann", "Ann");
		Host host = Host.boot();
		CreateAccountUsingEmailActivity form = CreateAccountTest.openForm(host);
		CreateAccountTest.pickBirthday(host, 1990, 3, 5);
		CreateAccountTest.fill(form, "ann@example.com", "Ann", "", "secret99");
		assertFalse("Sign up with no last name", form.findViewById(R.id.sign_up_button).isEnabled());
		((EditText) form.findViewById(R.id.last_name_edit_text)).setText("Lee");
		assertTrue(form.findViewById(R.id.sign_up_button).isEnabled());

		host.click(R.id.sign_up_button);
		host.await("a refusal", () -> alert() != null);
		AlertDialog refusal = alert();
		assertEquals("Already registered", shadowOf(refusal).getTitle().toString());
		assertEquals("ann@example.com is already registered. Sign in instead.", shadowOf(refusal).getMessage().toString());
		assertEquals("no account to hand back", Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		AimSignInActivity signIn = host.top(AimSignInActivity.class);
		assertEquals("ann@example.com", ChatScreens.text(signIn, R.id.authpanel_username));
	}

	/** The alert showing over the form (removeDialog leaves Robolectric's progress dialog "showing"). */
	private static AlertDialog alert()
	{
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
			{
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
