/*
 * Registers an account through the e-mail form and proves it works by signing in with it. openForm
 * walks from the launcher to the form, fill sets the five text fields, and pickBirthday sets the
 * date through the picker dialog. Sign up must stay off until the birthday is set. After the
 * confirmation screen the test signs in with the new address and password. A separate bob session
 * then reads the new member's profile through memberDir/get to check the stored names. The helpers
 * are package-visible so CreateAccountTakenNameTest can drive the same form.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AimSignInActivity;
import com.garrobex.mobile.aim.ui.CreateAccountConfirmationActivity;
import com.garrobex.mobile.aim.ui.CreateAccountUsingEmailActivity;
import com.garrobex.mobile.aim.ui.EULAActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the sign-in screen's "Create an account" the e-mail form registers a new account (Sign up
 * stays off until the six required fields are filled); the confirmation leads back to sign-in, and
 * the e-mail address and password sign in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CreateAccountTest
{
	@Test
	public void createsAnAccountAndSignsIn()
	{
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host host = Host.boot();
		CreateAccountUsingEmailActivity form = openForm(host);
		fill(form, "ann@example.com", "Ann", "Lee", "secret99");
		// All text fields are filled here, the password twice, so the missing birthday alone keeps
		// Sign up off.
		assertFalse("Sign up with no birthday", form.findViewById(R.id.sign_up_button).isEnabled());
		pickBirthday(host, 1990, 3, 5);
		// Months count from 0, so (1990, 3, 5) shows as "April 5, 1990".
		assertEquals("April 5, 1990", text(form, R.id.birthday_edit_text));
		assertTrue(form.findViewById(R.id.sign_up_button).isEnabled());

		host.click(R.id.sign_up_button);
		host.await("the confirmation", () -> host.top() instanceof CreateAccountConfirmationActivity);
		host.click(R.id.go_to_signin);
		host.signInHere("ann@example.com", "secret99");

		// Reads data.infoArray[0].profile from the reply. The new account is looked up by its
		// e-mail address from another user's session.
		JSONObject profile = Peer.signIn("bob", "pw-bob").call("memberDir/get", "t", "ann@example.com")
				.optJSONObject("data").optJSONArray("infoArray").optJSONObject(0).optJSONObject("profile");
		assertEquals("Ann Lee", profile.optString("firstName") + " " + profile.optString("lastName"));
	}

	/** From the launcher (EULA, sign-in screen) to the e-mail form. */
	static CreateAccountUsingEmailActivity openForm(Host host)
	{
		host.launch();
		// The EULA appears only on a first start, so it is accepted only when it is on top.
		if (host.top() instanceof EULAActivity)
		{
			host.click(R.id.yay_button);
		}
		host.top(AimSignInActivity.class);
		host.click(R.id.create_account);
		return host.top(CreateAccountUsingEmailActivity.class);
	}

	/**
	 * Writes the same password into both password fields, so the two always match. An empty string
	 * leaves a field empty, which keeps Sign up off.
	 */
	static void fill(Activity form, String email, String first, String last, String password)
	{
		((EditText) form.findViewById(R.id.email_edit_text)).setText(email);
		((EditText) form.findViewById(R.id.first_name_edit_text)).setText(first);
		((EditText) form.findViewById(R.id.last_name_edit_text)).setText(last);
		((EditText) form.findViewById(R.id.password_edit_text)).setText(password);
		((EditText) form.findViewById(R.id.repeat_password_edit_text)).setText(password);
	}

	/** Taps the birthday field and sets the date in the picker; month from 0. */
	static void pickBirthday(Host host, int year, int month, int day)
	{
		host.click(R.id.birthday_edit_text);
		// Relies on the click having just opened the date picker as the latest dialog; the cast
		// fails otherwise.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the form update the birthday text and the Sign up state before the caller checks
		// them.
		host.settle();
	}
}
