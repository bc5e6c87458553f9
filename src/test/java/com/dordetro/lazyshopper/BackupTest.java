/*
 * Robolectric tests drive the backup manager end to end: local backups on external storage, cloud
 * backups in a Dropbox account rooted in a temporary folder, and folder handling. startManager
 * reaches the manager the way a user does, from the main screen through settings. It first creates
 * one list, so the database has a purchase row to back up and to count after a restore. The
 * assertions read the adapter rows, which are maps keyed by names such as "filename" and "comm".
 * After each restore the test reopens the database through a new DBHelper.
 */
package com.dordetro.lazyshopper;

import static com.dordetro.lazyshopper.MainScreenTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/** The host's part: an SD card is mounted, and the device's data folder holds the live database. */
	@Before
	public void mountTheCardAndLayOutTheDataFolder() throws Exception {
		// Marks external storage as mounted so the manager lists and writes backups there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File databases = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME).getParentFile();
		databases.mkdirs();
		// Makes the fixed data-folder path for this package a symbolic link to the folder
		// getDatabasePath uses, so both paths reach the same live database file.
		File layout = new File(Environment.getDataDirectory(), "data/com.dordetro.lazyshopper/databases");
		layout.getParentFile().mkdirs();
		// createSymbolicLink fails if the link already exists, so any earlier one is removed
		// first.
		Files.deleteIfExists(layout.toPath());
		Files.createSymbolicLink(layout.toPath(), databases.toPath());
	}

	static ActivityController<DBBuckupRestore> startManager() {
		LazyShopper main = MainScreenTest.start();
		MainScreenTest.newList(main, "Week");
		Setting setting = SettingsTest.openSettings(main).get();
		SettingsTest.tap(setting, "set_buckup");
		// Builds the manager from the intent the settings screen started; setup takes it through
		// create, start and resume.
		return Robolectric.buildActivity(DBBuckupRestore.class, shadowOf(setting).getNextStartedActivity()).setup();
	}

	static DBBuckupRestore openManager() {
		return startManager().get();
	}

	static Map<?, ?> row(DBBuckupRestore manager, int pos) {
		return (Map<?, ?>) manager.listcontent.getAdapter().getItem(pos);
	}

	@Test
	public void backupIsCreatedRestoredAndThePreviousDatabasePutBack() {
		DBBuckupRestore manager = openManager();
		ListView list = manager.listcontent;
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), manager.footer.getText().toString());
		manager.findViewById(R.id.buckupresore_create).performClick();
		assertEquals("OK saves a backup of the database, named with today's date.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ok();
		// The backup name carries today's date as a two-digit day, month and year, so the expected
		// name is built with the same pattern.
		String name = "lazyshopper" + new SimpleDateFormat("ddMMyy").format(new Date()) + ".lsbackup";
		assertEquals(name, row(manager, 0).get("filename"));
		assertEquals("DB ver:69, valid", row(manager, 0).get("comm"));
		// A second backup on the same day asks about overwriting after the first OK, so OK is
		// pressed twice.
		manager.findViewById(R.id.buckupresore_create).performClick();
		ok();
		assertEquals("Today's backup exists already. Overwrite it?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ok();

		DBHelper db = new DBHelper(manager);
		// Emptying purchase and then restoring row 0 shows that the backup's content returns: the
		// count goes from 0 back to 1.
		db.database.execSQL("DELETE FROM purchase");
		db.close();
		shadowOf(list).performItemClick(0);
		ok();
		db = new DBHelper(manager);
		assertEquals(1, Utils.GetIntQueryResult("SELECT count(*) FROM purchase", db));
		db.close();
		// A restore keeps the replaced database as a "<Previous database>" row at the top, and
		// restoring that row brings back the emptied table.
		assertEquals("<Previous database>", row(manager, 0).get("filename"));
		shadowOf(list).performItemClick(0);
		ok();
		db = new DBHelper(manager);
		assertEquals(0, Utils.GetIntQueryResult("SELECT count(*) FROM purchase", db));
		db.close();

		// A backup that is gone by the time OK is pressed leaves the live database in place.
		shadowOf(list).performItemClick(0);
		new File(Environment.getExternalStorageDirectory(), name).delete();
		ok();
		assertEquals("File " + name + " not found!", ShadowToast.getTextOfLatestToast());
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME).exists());
	}

	static Map<?, ?> cloudRow(CloudsManager clouds, int pos) {
		return (Map<?, ?>) clouds.getListView().getAdapter().getItem(pos);
	}

	@Test
	public void cloudSignInBrowseUploadRestoreRenameDeleteAndSignOut() throws Exception {
		// Runs every AsyncTask at once on the calling thread, so uploads and downloads finish
		// before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File account = Files.createTempDirectory("dropbox").toFile();
		// Points the cloud account at a temporary folder holding a Lists folder and one backup, so
		// the test can check files on disk directly.
		System.setProperty("dropbox.root", account.getPath());
		new File(account, "Lists").mkdir();
		new File(account, "Lists/old.lsbackup").createNewFile();
		ActivityController<DBBuckupRestore> controller = startManager();
		DBBuckupRestore manager = controller.get();
		manager.tabHost.setCurrentTab(1);
		CloudsManager clouds = manager.cloudsManager;
		ListView list = clouds.getListView();
		// Before sign-in, the first row reports "unauthorized" in its size column, and creating a
		// backup only toasts.
		assertEquals("unauthorized", cloudRow(clouds, 0).get("filesize"));
		manager.findViewById(R.id.buckupresore_create).performClick();
		assertEquals("Please login to cloud", ShadowToast.getTextOfLatestToast());

		// Sign in: the sign-in screen comes and goes, and the manager resumes signed in.
		shadowOf(list).performItemClick(0);
		// Pausing and resuming the manager around the sign-in activity imitates leaving for the
		// sign-in screen. The signed-in listing arrives after the resume, once the main looper is
		// idled.
		controller.pause();
		Intent signIn = shadowOf(clouds).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(AuthActivity.class, signIn).setup().get().isFinishing());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[LOGOUT]", cloudRow(clouds, 0).get("filename"));
		// The rows run logout, then [ . ], then folders and files, so [Lists] is at row 2 and the
		// new upload lands at row 3.
		assertEquals("[Lists]", cloudRow(clouds, 2).get("filename"));
		assertEquals("Dropbox/", manager.footer.getText().toString());

		// Upload the live database under a typed name.
		manager.findViewById(R.id.buckupresore_create).performClick();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(name).getView()).setText("week");
		ok();
		assertTrue(new File(account, "week.lsbackup").length() > 0);
		assertEquals("week.lsbackup", cloudRow(clouds, 3).get("filename"));

		// Browse into a folder and back.
		shadowOf(list).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Dropbox/Lists/", manager.footer.getText().toString());
		shadowOf(list).performItemClick(2); // [ .. ]
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Dropbox/", manager.footer.getText().toString());

		// A folder's load cancelled while it still runs gives way to the next one, to the root.
		List<Runnable> running = new ArrayList<>();
		// The loads are queued instead of run, so the [Lists] load is still pending when its
		// dialog's positive button cancels it and the root is asked for.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		shadowOf(list).performItemClick(2); // [Lists]
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(list).performItemClick(1); // [ . ]
		// Running both queued loads in order shows that the cancelled one does not replace the
		// root listing: four rows, with the upload still at row 3.
		for (Runnable load : running)
			load.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("week.lsbackup", cloudRow(clouds, 3).get("filename"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Restore from the cloud: the download goes over the live database.
		DBHelper db = new DBHelper(manager);
		db.database.execSQL("DELETE FROM purchase");
		db.close();
		// Row 3 is week.lsbackup, uploaded while the table still held its row, so the restore
		// brings the count back to 1.
		shadowOf(list).performItemClick(3);
		ok();
		db = new DBHelper(manager);
		assertEquals(1, Utils.GetIntQueryResult("SELECT count(*) FROM purchase", db));
		db.close();

		// Renaming to "monday" keeps the extension, and both the file on disk and the row change.
		DictionTest.contextMenu(list, 3, "Rename");
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("monday");
		ok();
		assertTrue(new File(account, "monday.lsbackup").exists());
		assertEquals("monday.lsbackup", cloudRow(clouds, 3).get("filename"));
		DictionTest.contextMenu(list, 3, "Delete");
		assertFalse(new File(account, "monday.lsbackup").exists());

		shadowOf(list).performItemClick(0); // [LOGOUT]
		assertEquals("unauthorized", cloudRow(clouds, 0).get("filesize"));
		// The system property would otherwise outlive this test in the same JVM.
		System.clearProperty("dropbox.root");
	}

	@Test
	public void foldersAreMadeBrowsedRenamedAndDeletedAndInvalidFilesRefused() throws Exception {
		// A file with the backup extension that is not a database is listed as "invalid" and
		// refused on click.
		Files.write(new File(Environment.getExternalStorageDirectory(), "broken.lsbackup").toPath(), "not a database".getBytes());
		ActivityController<DBBuckupRestore> controller = startManager();
		DBBuckupRestore manager = controller.get();
		ListView list = manager.listcontent;
		assertEquals("invalid", row(manager, 0).get("comm"));
		shadowOf(list).performItemClick(0);
		assertEquals("File is invalid", ShadowToast.getTextOfLatestToast());

		DictionTest.contextMenu(list, 0, "Rename");
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(rename).getView()).setText("old copy!");
		ok();
		// Renaming drops the space and the exclamation mark and adds the extension.
		assertEquals("oldcopy.lsbackup", row(manager, 0).get("filename"));

		DictionTest.contextMenu(list, 0, "Create folder");
		((android.widget.EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Backups");
		ok();
		// The new folder is shown bracketed at row 0, ahead of oldcopy.lsbackup.
		assertEquals("[Backups]", row(manager, 0).get("filename"));
		shadowOf(list).performItemClick(0);
		assertTrue(manager.footer.getText().toString().endsWith("/Backups"));
		assertEquals("[ .. ]", row(manager, 1).get("filename"));
		manager.findViewById(R.id.buckupresore_create).performClick();
		ok();
		// The new backup joins the folder's two navigation rows, giving three.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		assertEquals("oldcopy.lsbackup", row(manager, 1).get("filename"));
		DictionTest.contextMenu(list, 1, "Delete");
		assertEquals("[Backups]", row(manager, 0).get("filename"));
		// After the file is deleted, the root holds only the folder.
		assertEquals(1, list.getAdapter().getCount());
		// Pausing stores the folder being shown under set_buckup_path, which here is the storage
		// root.
		controller.pause();
		assertEquals(Environment.getExternalStorageDirectory().getPath(),
				android.preference.PreferenceManager.getDefaultSharedPreferences(manager).getString("set_buckup_path", ""));
	}
}
