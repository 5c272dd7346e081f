/*
 * Runs HttpRequest against a local com.sun HttpServer on a free port. The server records the
 * method, User-Agent, raw query, Content-Type and body of the latest request into volatile fields,
 * which the tests then assert on. The handler answers paths under /api/ with a 200 JSON body,
 * except that paths ending in /login get 460 with ERROR_BODY and paths ending in /fetchEvents are
 * held until mRelease is counted down or ten seconds pass. startServer also sets the global user
 * agent, and stopServer releases any held request before stopping.
 */
package com.garrobex.mobile.core.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTest
{
	/**
	 * Set as the process-wide user agent in startServer, and each test checks that the server saw
	 * exactly this header.
	 */
	private static final String USER_AGENT = "AIM_Android/1.0 (Android; 35; 15; 1; en-US)";
	private static final String ERROR_BODY = "{\"response\":{\"statusCode\":460,\"statusText\":\"Incorrect login\"}}";

	private HttpServer mServer;
	private String mBase;

	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; each
	 * request overwrites all five.
	 */
	private volatile String mMethod;
	private volatile String mUserAgent;
	private volatile String mQuery;
	private volatile String mContentType;
	private volatile byte[] mBody;
	/**
	 * Holds the fetchEvents long poll; it is counted down only in stopServer, so until then a held
	 * request waits the full ten seconds.
	 */
	private final CountDownLatch mRelease = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system choose a free port, which is read back for mBase after start.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/api/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				mMethod = exchange.getRequestMethod();
				mUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				mQuery = exchange.getRequestURI().getRawQuery();
				mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
				// The body is read to the end before replying, so mBody holds exactly what the
				// client sent.
				mBody = readAll(exchange.getRequestBody());
				if (exchange.getRequestURI().getPath().endsWith("/fetchEvents"))
				{
					// a long poll that holds until the test lets it go
					try
					{
						mRelease.await(10, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}

				boolean error = exchange.getRequestURI().getPath().endsWith("/login");
				// The content length is the byte count of the UTF-8 reply, so sendResponseHeaders
				// fixes the body length and the client reads exactly the reply.
				byte[] reply = (error ? ERROR_BODY : "{\"response\":{\"statusCode\":200}}").getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(error ? 460 : 200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
		HttpRequest.setUserAgent(USER_AGENT);
	}

	@After
	public void stopServer()
	{
		// Counts down first so that a held handler returns, then stop(0) closes the server without
		// waiting.
		mRelease.countDown();
		mServer.stop(0);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Reads in 4096-byte chunks until the end of the stream.
		while ((count = in.read(buffer)) != -1)
			bytes.write(buffer, 0, count);
		return bytes.toByteArray();
	}

	@Test
	public void getCarriesUserAgentAndParameters()
	{
		HttpResponse response = HttpRequest.execute("GET", mBase + "presence/get?aimsid=abc&f=json&t=bob%20smith", null, null, 5000);

		assertEquals(200, response.status);
		// The status text is the reason phrase that comes with 200.
		assertEquals("OK", response.statusText);
		assertEquals("{\"response\":{\"statusCode\":200}}", response.getResponseText());
		assertEquals("GET", mMethod);
		assertEquals(USER_AGENT, mUserAgent);
		// The raw query keeps %20 as it was sent, which shows the URL is passed on without being
		// encoded again.
		assertEquals("aimsid=abc&f=json&t=bob%20smith", mQuery);
	}

	@Test
	public void postSendsFormDataAndBytesWithHeaders() throws Exception
	{
		// With null headers the post sends Content-Type form-urlencoded and the bytes unchanged,
		// leading & included.
		HttpResponse form = HttpRequest.post(mBase + "auth/clientLogin", null, "&devId=k&f=json&s=alice&pwd=p%40ss".getBytes("UTF-8"));
		assertEquals(200, form.status);
		assertEquals("POST", mMethod);
		assertEquals(USER_AGENT, mUserAgent);
		assertEquals("application/x-www-form-urlencoded", mContentType);
		assertEquals("&devId=k&f=json&s=alice&pwd=p%40ss", new String(mBody, "UTF-8"));

		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0, 1, 2, (byte) 0xFF, (byte) 0xD9 };
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("content-type", "image/jpeg");
		// A header given in lower case still reaches the server as the Content-Type, and the query
		// on a POST URL is kept.
		HttpResponse photo = HttpRequest.post(mBase + "fss/store?aimsid=abc", headers, jpeg);
		assertEquals(200, photo.status);
		assertEquals("aimsid=abc", mQuery);
		assertEquals("image/jpeg", mContentType);
		assertArrayEquals(jpeg, mBody);
	}

	@Test
	public void errorStatusComesBackWithItsBody() throws Exception
	{
		HttpResponse response = HttpRequest.post(mBase + "auth/login", null, "s=alice".getBytes("UTF-8"));
		assertEquals(460, response.status);
		assertEquals(ERROR_BODY, response.getResponseText());

		// An error status still brings its body back through each entry point: the static post,
		// the instance execute and sendGetRequest.
		HttpResponse get = new HttpRequest().execute("GET", mBase + "auth/login", null, null, 5000, true);
		assertEquals(460, get.status);
		assertEquals(ERROR_BODY, get.getResponseText());
		assertEquals(ERROR_BODY, HttpRequest.sendGetRequest(mBase + "auth/login").toString());
	}

	@Test
	public void noResponseGivesStatusZeroAndNoText() throws IOException
	{
		// Binds a free port and closes it at once, so nothing listens there and the connection is
		// refused.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();

		HttpResponse response = HttpRequest.execute("GET", "http://127.0.0.1:" + port + "/", null, null, 2000);
		// A failed connection gives status 0 and null text instead of throwing.
		assertEquals(0, response.status);
		assertNull(response.getResponseText());
	}

	@Test
	public void cancelEndsAHeldRequest() throws Exception
	{
		final HttpRequest request = new HttpRequest();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Waits 300 ms so that the request below is already held by the server when it
					// is cancelled.
					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
					return;
				}
				request.cancelRequest();
			}
		}).start();

		long start = System.currentTimeMillis();
		// Without the cancel this call would wait on mRelease for up to ten seconds.
		HttpResponse response = request.execute("GET", mBase + "aim/fetchEvents?aimsid=abc&timeout=60000", null, null, 65000, true);
		assertEquals(0, response.status);
		assertNull(response.getResponseText());
		// Returning in under five seconds shows the cancel ended the request, not the handler's
		// ten-second wait or the 65000 ms timeout.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
