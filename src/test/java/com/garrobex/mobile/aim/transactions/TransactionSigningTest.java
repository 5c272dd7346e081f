/*
 * Recomputes both HMAC values with javax.crypto and compares them with what the app produces.
 * hmacBase64 is the reference: it keys HmacSHA256 with the UTF-8 bytes of the key and encodes the
 * digest in standard Base64.
 */
package com.garrobex.mobile.aim.transactions;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garrobex.mobile.core.crypto.Crypto;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sign-in rests on two HMAC-SHA256 values: the session key (SignOn: password over the session
 * secret) and each signed request's sig_sha256 (Transaction.signRequest). Both are checked against
 * javax.crypto directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransactionSigningTest
{
	private static String hmacBase64(String key, String data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
	}

	@Test
	public void sessionKeyIsHmacOfSessionSecretUnderPassword() throws Exception
	{
		// As SignOn.processResponse derives it from clientLogin's sessionSecret.
		String sessionKey = Crypto.hmacSHA256Encode("p@ssw0rd", "zX9secret").trim();

		assertEquals(hmacBase64("p@ssw0rd", "zX9secret"), sessionKey);
	}

	@Test
	public void signRequestAppendsSignatureOverMethodUrlAndQuery() throws Exception
	{
		String base = "http://127.0.0.1:8080/aim/startSession";
		String query = "a=tok%2Fen&clientName=AIM_Android&f=json&k=devid&ts=1700000000";
		// The session key from the first test is reused here as the signing key.
		String sessionKey = hmacBase64("p@ssw0rd", "zX9secret");

		String signed = Transaction.signRequest("GET", base, query, sessionKey);

		// The base string is the method, the URL-encoded URL and the URL-encoded query joined by
		// &, so the query's own %2F is encoded a second time, as %252F.
		String sig = hmacBase64(sessionKey, "GET&" + URLEncoder.encode(base, "UTF-8") + "&" + URLEncoder.encode(query, "UTF-8"));
		// The signature is URL-encoded too, since Base64 can contain +, / and =, and it is
		// appended to the query, which is otherwise unchanged.
		assertEquals(query + "&sig_sha256=" + URLEncoder.encode(sig, "UTF-8"), signed);
	}
}
