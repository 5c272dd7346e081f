package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.models.BackgroundService;
import com.garrobex.mobile.aim.ui.AppUpdatingActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The database upgrade gate. The new version of the app starts in a process that finds the
 * conversation database of the old one (version 5) and migrates it when the restored session first
 * reads it; a user who opens the app meanwhile sees the updating screen, also when the device is
 * turned, then one main screen. The app reads on AsyncQueryHandler's worker thread, as on Android,
 * and the history is long enough for the migration to take the seconds that it takes on a phone's
 * storage. Two processes, as in BackgroundServiceRestartTest.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = Host.WorkerThreadQueries.class)
public class AppUpdatingTest
{
	private static final int MESSAGES = 8000000;

	@Test
	public void oldVersionDiesSignedIn()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		File file = Host.app().getDatabasePath("saved_conversations.db");
		host.await("the conversation database", file::exists);
		host.back();
		assertNull("no screen left", host.top());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < ?)"
				+ " INSERT INTO conversation_messages (cid, is_sent) SELECT 1, 1 FROM n", new Object[] { MESSAGES });
		db.setVersion(5);
		db.close();
		host.killProcess();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void openedDuringTheUpgrade()
	{
		Host host = Host.restartedProcess();
		host.restartService(BackgroundService.class);
		host.await("the upgrade", () -> Globals.sDatabaseUpgradeInProgress);
		host.launch();
		host.top(AppUpdatingActivity.class);
		host.rotate();
		host.top(AppUpdatingActivity.class);
		host.await("the main screen", () -> host.top() instanceof TabHostActivity);
		host.back();
		assertNull("one main screen", host.top());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("saved_conversations.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(6, db.getVersion());
		assertEquals(MESSAGES, DatabaseUtils.queryNumEntries(db, "conversation_messages"));
		db.close();
	}
}
