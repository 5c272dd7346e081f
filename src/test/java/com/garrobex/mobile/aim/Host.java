package com.garrobex.mobile.aim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garrobex.mobile.aim.ui.AimSignInActivity;
import com.garrobex.mobile.aim.ui.EULAActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.ui.TravoltaWelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import imserver.ImServer;

/**
 * The host's part, for the start and the tests: it runs the server replacement, writes the settings
 * file that points the app at it, boots the app and keeps its activity stack and services as Android
 * would (starting what the app asks for, finishing, results, singleTop and CLEAR_TOP), letting time
 * pass while the app works. One per test: the app's statics live as long as the JVM (surefire forks one
 * JVM per test class).
 */
public final class Host
{
	/**
	 * AsyncQueryHandler as Android runs it, for a test that names it in its config: the app's queries
	 * run on the handler's worker thread while the main thread goes on (Robolectric's own shadow runs
	 * them on the caller's thread). With no methods, this shadow leaves the framework's code in place.
	 */
	@Implements(AsyncQueryHandler.class)
	public static class WorkerThreadQueries
	{
	}

	/** System properties through which a killed process leaves its files and the server's URL to the next. */
	private static final String KILLED_PROCESS = "aim.host.killedProcess";
	private static final String BASE_URL = "aim.host.baseUrl";

	private static ImServer sServer;

	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final Map<Activity, Integer> mRequestCodes = new HashMap<>();
	private final Map<Activity, Activity> mCallers = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final Set<Activity> mStopped = new HashSet<>();
	private final List<Intent> mOutside = new ArrayList<>();

	/** The server replacement of this JVM, started on first use. */
	public static ImServer server()
	{
		if (sServer == null)
		{
			try
			{
				sServer = ImServer.start();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return sServer;
	}

	/** The server's base URL: that of the process killProcess() ended, else server()'s. */
	public static String baseUrl()
	{
		String url = System.getProperty(BASE_URL);
		return url != null ? url : server().baseUrl();
	}

	/**
	 * Writes the settings file (mobile.properties on external storage) with the server's base URL and
	 * boots MainApplication; the test class must load the application lazily.
	 */
	public static Host boot()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "aol");
		dir.mkdirs();
		try (Writer w = new FileWriter(new File(dir, "mobile.properties")))
		{
			w.write("base_url=" + server().baseUrl() + "\n");
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		RuntimeEnvironment.getApplication();
		return new Host();
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Kills the app's process as Android does to free memory: its files stay (the data dir with
	 * shared_prefs, databases and files; the external storage) and nothing of it runs on (its threads
	 * that run its code are interrupted and end at their next wait). The files, the server's URL and the
	 * services that were started are kept for restartedProcess() in a later sandbox, which is a new
	 * process: a class loader of its own, so fresh statics. The server and the Peers run on.
	 */
	public void killProcess()
	{
		QueuedWork.waitToFinish();
		Thread main = Thread.currentThread();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
		{
			if (t.getKey() != main && t.getKey().getThreadGroup() == main.getThreadGroup() && runsApp(t.getValue()))
			{
				t.getKey().interrupt();
			}
		}
		try
		{
			Path saved = Files.createTempDirectory("aim-process");
			File dataDir = new File(app().getApplicationInfo().dataDir);
			copy(dataDir.toPath(), saved.resolve("data").resolve(dataDir.getName()));
			copy(Environment.getExternalStorageDirectory().toPath(), saved.resolve("external"));
			Files.write(saved.resolve("services"), mServices.keySet());
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(saved)));
			System.setProperty(BASE_URL, baseUrl());
			System.setProperty(KILLED_PROCESS, saved.toString());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the app's process again after killProcess() in an earlier sandbox (an earlier test method
	 * whose sandbox differs): puts its files back where this sandbox's app will keep them (Robolectric
	 * makes the data dir, named &lt;package&gt;-dataDir, in its temp directory when it creates the app)
	 * and boots MainApplication, which reaches the same server.
	 */
	public static Host restartedProcess()
	{
		String killed = System.getProperty(KILLED_PROCESS);
		if (killed == null)
		{
			throw new IllegalStateException("no process was killed before: run the whole test class");
		}
		try (Stream<Path> saved = Files.list(Paths.get(killed, "data")))
		{
			Path data = saved.findFirst().get();
			File dataDir = RuntimeEnvironment.getTempDirectory().getBasePath().resolve(data.getFileName().toString()).toFile();
			copy(data, dataDir.toPath());
			copy(Paths.get(killed, "external"), Environment.getExternalStorageDirectory().toPath());
			if (!dataDir.equals(new File(app().getApplicationInfo().dataDir)))
			{
				throw new IllegalStateException("the app's data dir is " + app().getApplicationInfo().dataDir + ", not " + dataDir);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return new Host();
	}

	/**
	 * The system's part when a process died with a service started that asked to be sticky
	 * (START_STICKY, onStartCommand's default): creates it in the new process and starts it with no intent.
	 */
	public Service restartService(Class<? extends Service> cls)
	{
		try
		{
			if (!Files.readAllLines(Paths.get(System.getProperty(KILLED_PROCESS), "services")).contains(cls.getName()))
			{
				throw new AssertionError(cls.getSimpleName() + " was not started when the process died");
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		ServiceController<? extends Service> c = Robolectric.buildService(cls).create().startCommand(0, 1);
		mServices.put(cls.getName(), c);
		settle();
		return c.get();
	}

	/** Whether a thread runs the app's code (and not only the host's, the server's or a Peer's). */
	private static boolean runsApp(StackTraceElement[] stack)
	{
		for (StackTraceElement frame : stack)
		{
			if (frame.getClassName().startsWith("com.garrobex.") && !frame.getClassName().startsWith(Peer.class.getName()))
			{
				return true;
			}
		}
		return false;
	}

	/** Deletes a directory with all it holds. */
	private static void delete(Path dir)
	{
		try (Stream<Path> files = Files.walk(dir))
		{
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		catch (IOException e)
		{
			// what is left stays in the temp directory
		}
	}

	/** Copies a directory with all it holds over what the target holds. */
	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path f : (Iterable<Path>) files::iterator)
			{
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Starts the app from the launcher, as a tap on its icon does. */
	public Activity launch()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app(), "com.garrobex.mobile.aim.ui.AimActivity");
		return start(intent);
	}

	/**
	 * From the launcher to the main screen, as a user does: accepts the EULA when it shows, signs in
	 * with the form and goes through the welcome tour when it shows.
	 */
	public TabHostActivity signIn(String screenName, String password)
	{
		launch();
		if (top() instanceof EULAActivity)
		{
			click(R.id.yay_button);
		}
		return signInHere(screenName, password);
	}

	/** Signs in with the form of the sign-in screen on top and goes through the welcome tour when it shows. */
	public TabHostActivity signInHere(String screenName, String password)
	{
		AimSignInActivity signIn = top(AimSignInActivity.class);
		((EditText) signIn.findViewById(R.id.authpanel_username)).setText(screenName);
		((EditText) signIn.findViewById(R.id.authpanel_password)).setText(password);
		click(R.id.authpanel_signin);
		return awaitMainScreen();
	}

	/** Waits for the main screen after a sign-in has started, going through the welcome tour when it shows. */
	public TabHostActivity awaitMainScreen()
	{
		await("the main screen", () -> {
			if (top() instanceof TravoltaWelcomeActivity)
			{
				for (int next : new int[] { R.id.nextButtonView1, R.id.nextButtonView2, R.id.nextButtonView3 })
				{
					top().findViewById(next).performClick();
				}
			}
			return top() instanceof TabHostActivity;
		});
		return (TabHostActivity) top();
	}

	/** Clicks the view with the id on the screen on top, and settles. */
	public Activity click(int id)
	{
		View v = top().findViewById(id);
		if (v == null)
		{
			throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " on " + describe());
		}
		v.performClick();
		return settle();
	}

	/** Starts an activity for the intent, as another app or the launcher would, and settles. */
	public Activity start(Intent intent)
	{
		open(intent, -1);
		return settle();
	}

	public Activity top()
	{
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls)
	{
		Activity top = top();
		if (!cls.isInstance(top))
		{
			throw new AssertionError("on screen: " + top + ", expected " + cls.getSimpleName());
		}
		return (T) top;
	}

	/** Runs what is due on the main thread and does what the app asked of the host, until nothing is left. */
	public Activity settle()
	{
		for (int round = 0; round < 500; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!(startRequested() | finishFinished() | runServices()))
			{
				return top();
			}
		}
		throw new AssertionError("the app does not settle");
	}

	/** Lets time pass (the app's background work and the server run for real) until the condition holds. */
	public void await(String what, long timeoutMs, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		settle();
		while (true)
		{
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + "; on screen:\n" + describe());
			}
			pass(50);
		}
	}

	public void await(String what, BooleanSupplier condition)
	{
		await(what, 20000, condition);
	}

	/** Lets about ms of time pass, on the app's clock and for its threads. */
	public void pass(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** Turns the device: Android recreates the screen on top in the other orientation, unless its manifest entry handles the change. */
	public Activity rotate()
	{
		ActivityController<? extends Activity> c = mStack.get(mStack.size() - 1);
		Activity old = c.get();
		Configuration config = new Configuration(old.getResources().getConfiguration());
		config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(config);
		if (mCallers.containsKey(old))
		{
			mCallers.put(c.get(), mCallers.remove(old));
			mRequestCodes.put(c.get(), mRequestCodes.remove(old));
		}
		return settle();
	}

	/** Presses the back key on the screen on top. */
	public Activity back()
	{
		top().onBackPressed();
		return settle();
	}

	/** The activity intents the app sent out of itself (a browser, the store, mail...), which no app here answers. */
	public List<Intent> outside()
	{
		return mOutside;
	}

	public Service service(Class<? extends Service> cls)
	{
		ServiceController<? extends Service> c = mServices.get(cls.getName());
		return c == null ? null : c.get();
	}

	private boolean startRequested()
	{
		// Robolectric records each start twice, with and without its request code: take both
		ShadowInstrumentation instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation());
		Intent intent = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
		ShadowActivity.IntentForResult next = ReflectionHelpers.callInstanceMethod(instrumentation,
				"getNextStartedActivityForResult");
		if (intent == null)
		{
			return false;
		}
		open(intent, next != null ? next.requestCode : -1);
		return true;
	}

	private void open(Intent intent, int requestCode)
	{
		ComponentName component = intent.getComponent();
		if (component == null)
		{
			component = intent.resolveActivity(app().getPackageManager());
			if (component == null)
			{
				mOutside.add(intent);
				return;
			}
		}
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
		{
			while (!mStack.isEmpty())
			{
				pop();
			}
		}
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TOP;
		int existing = -1;
		for (int i = 0; i < mStack.size(); i++)
		{
			if (mStack.get(i).get().getComponentName().equals(component))
			{
				existing = i;
			}
		}
		if (existing >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
		{
			while (mStack.size() > existing + 1)
			{
				pop();
			}
			if (!singleTop)
			{
				pop();
			}
		}
		Activity caller = top();
		if (singleTop && caller != null && caller.getComponentName().equals(component))
		{
			ActivityController<? extends Activity> c = mStack.get(mStack.size() - 1);
			if (!mStopped.contains(caller))
			{
				c.pause();
			}
			c.newIntent(intent);
			resume(c);
			return;
		}
		if (caller != null && !mStopped.contains(caller))
		{
			mStack.get(mStack.size() - 1).pause().stop();
			mStopped.add(caller);
		}
		ActivityController<? extends Activity> c;
		try
		{
			c = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		mStack.add(c);
		if (requestCode >= 0 && caller != null)
		{
			mRequestCodes.put(c.get(), requestCode);
			mCallers.put(c.get(), caller);
		}
		c.setup();
	}

	private static int launchMode(ComponentName component)
	{
		try
		{
			return app().getPackageManager().getActivityInfo(component, 0).launchMode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	private boolean finishFinished()
	{
		boolean changed = false;
		for (int i = mStack.size() - 1; i >= 0; i--)
		{
			Activity a = mStack.get(i).get();
			if (a.isFinishing() || a.isDestroyed())
			{
				boolean wasTop = i == mStack.size() - 1;
				remove(i);
				if (wasTop && !mStack.isEmpty())
				{
					resume(mStack.get(mStack.size() - 1));
				}
				changed = true;
			}
		}
		return changed;
	}

	private void resume(ActivityController<? extends Activity> c)
	{
		if (mStopped.remove(c.get()))
		{
			c.restart();
		}
		c.resume();
	}

	private void pop()
	{
		Activity a = top();
		a.finish();
		remove(mStack.size() - 1);
	}

	private void remove(int i)
	{
		ActivityController<? extends Activity> c = mStack.remove(i);
		Activity a = c.get();
		if (!a.isDestroyed())
		{
			if (!mStopped.remove(a))
			{
				c.pause().stop();
			}
			c.destroy();
		}
		Activity caller = mCallers.remove(a);
		Integer requestCode = mRequestCodes.remove(a);
		if (caller != null && mStack.contains(controllerOf(caller)))
		{
			ShadowActivity s = shadowOf(a);
			shadowOf(caller).callOnActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
		}
	}

	private ActivityController<? extends Activity> controllerOf(Activity a)
	{
		for (ActivityController<? extends Activity> c : mStack)
		{
			if (c.get() == a)
			{
				return c;
			}
		}
		return null;
	}

	private boolean runServices()
	{
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = mServices.get(name);
			if (c == null)
			{
				try
				{
					c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
				mServices.put(name, c);
			}
			c.withIntent(intent).startCommand(0, 1);
			changed = true;
		}
		while ((intent = shadowOf(app()).getNextStoppedService()) != null)
		{
			ServiceController<? extends Service> c = mServices.remove(intent.getComponent().getClassName());
			if (c != null)
			{
				c.destroy();
				changed = true;
			}
		}
		return changed;
	}

	/** What the screen shows: the top activity's views, and a dialog over it, with ids and texts. */
	public String describe()
	{
		StringBuilder sb = new StringBuilder();
		Activity top = top();
		if (top != null)
		{
			sb.append(top.getClass().getSimpleName()).append(" \"").append(top.getTitle()).append("\"\n");
			describe(top.getWindow().getDecorView(), 1, sb);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			sb.append("dialog:\n");
			describe(dialog.getWindow().getDecorView(), 1, sb);
		}
		return sb.toString();
	}

	private static void describe(View v, int depth, StringBuilder sb)
	{
		if (v.getVisibility() != View.VISIBLE)
		{
			return;
		}
		StringBuilder line = new StringBuilder();
		line.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID)
		{
			try
			{
				line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			}
			catch (Resources.NotFoundException e)
			{
				line.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView)
		{
			TextView t = (TextView) v;
			if (t.getText().length() > 0)
			{
				line.append(" \"").append(t.getText()).append('"');
			}
			else if (t.getHint() != null)
			{
				line.append(" hint \"").append(t.getHint()).append('"');
			}
		}
		if (v instanceof CompoundButton)
		{
			line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		}
		sb.append(line).append('\n');
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				describe(g.getChildAt(i), depth + 1, sb);
			}
		}
	}
}
