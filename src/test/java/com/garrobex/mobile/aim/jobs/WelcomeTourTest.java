/*
 * Walks one device through two accounts' first sign-ins and a repeat sign-in, checking each time
 * whether TravoltaWelcomeActivity appears. signIn fills and submits the sign-in form on top, and
 * takeTour taps the three Next buttons and waits for the main screen. tourSeen opens a separate
 * peer session to read the server's ftux event. The order matters: bob signs in only after the
 * device has already shown alice the tour.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AccountActivity;
import com.garrobex.mobile.aim.ui.AimSignInActivity;
import com.garrobex.mobile.aim.ui.EULAActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.ui.TravoltaWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The welcome tour shows at an account's first sign-in: on a new device, and for a second account
 * on a device that has shown it already (from the server's ftux event). Back does not leave it; going
 * through it tells the server (aim/completeFTUX), so the account's next sign-in goes straight to the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WelcomeTourTest
{
	@Test
	public void tourAtEachAccountsFirstSignInOnly()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host host = Host.boot();
		host.launch();
		// Taps through the opening screen to reach the sign-in form.
		host.click(R.id.yay_button);
		signIn(host, "alice");
		host.await("the tour", () -> host.top() instanceof TravoltaWelcomeActivity);
		// Back on the tour is refused: the tour stays on top and a toast explains why.
		host.back();
		assertEquals("the tour holds until Next", TravoltaWelcomeActivity.class, host.top().getClass());
		assertEquals(host.top().getString(R.string.travolta_welcome_screen_toast), ShadowToast.getTextOfLatestToast());
		takeTour(host);

		// Signs out through the options menu; the account list that follows is where the second
		// account is added.
		shadowOf(host.top()).clickMenuItem(R.id.menu_signout);
		host.await("the account list", () -> host.top() instanceof AccountActivity);
		host.click(R.id.add_account_button);
		signIn(host, "bob");
		host.await("the tour for Bob", () -> host.top() instanceof TravoltaWelcomeActivity);
		takeTour(host);
		// The server's record is checked through a fresh session, not from the device's state.
		host.await("the server knows Bob took the tour", () -> tourSeen("bob"));

		shadowOf(host.top()).clickMenuItem(R.id.menu_signout);
		host.await("the account list", () -> host.top() instanceof AccountActivity);
		((ViewGroup) host.top().findViewById(R.id.accountList)).getChildAt(1).performClick();
		host.await("Bob signed in again", () -> host.top() instanceof TabHostActivity);
		// Lets time pass so that a tour started late would already be on top before the check.
		host.pass(500);
		assertEquals("no tour at the next sign-in", TabHostActivity.class, host.top().getClass());
	}

	/** Whether a new session of the account hears from the server that the tour was taken. */
	private static boolean tourSeen(String name)
	{
		// A new sign-in of the same account, which the server is expected to tell about the tour
		// with an ftux event.
		Peer other = Peer.signIn(name, "pw");
		try
		{
			// Polls up to 100 times at 10 ms, about one second in all; an interrupt stops the wait
			// and restores the thread's flag.
			for (int i = 0; i < 100 && other.events("ftux").isEmpty(); i++)
			{
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// Signs the extra session off before the result is read, so it does not stay signed in.
		other.signOff();
		// True only if an ftux event arrived and the first one has tutorialSeenByOtherClient equal
		// to 1.
		return !other.events("ftux").isEmpty() && other.events("ftux").get(0).optInt("tutorialSeenByOtherClient") == 1;
	}

	private static void signIn(Host host, String name)
	{
		AimSignInActivity form = host.top(AimSignInActivity.class);
		((EditText) form.findViewById(R.id.authpanel_username)).setText(name);
		((EditText) form.findViewById(R.id.authpanel_password)).setText("pw");
		host.click(R.id.authpanel_signin);
	}

	/** Next, Next, Next: the three pages of the tour, then the main screen. */
	private static void takeTour(Host host)
	{
		for (int next : new int[] { R.id.nextButtonView1, R.id.nextButtonView2, R.id.nextButtonView3 })
		{
			host.click(next);
		}
		host.await("the main screen", () -> host.top() instanceof TabHostActivity);
	}
}
