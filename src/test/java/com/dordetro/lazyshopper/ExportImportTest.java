/*
 * Robolectric tests of moving lists in and out of the app. Export sends a list as text by SMS,
 * mail, clipboard and cloud file. Import turns typed text into a new list, and brings SMS messages
 * and cloud files into an open list. Each test runs AsyncTasks synchronously and points the cloud
 * account at a fresh temporary folder. SmsInbox serves the inbox from an in-memory table, and
 * signIn passes through the sign-in screen. Results are checked in the database, the started
 * intents, the clipboard and the files written.
 */
package com.dordetro.lazyshopper;

import static com.dordetro.lazyshopper.MainScreenTest.child;
import static com.dordetro.lazyshopper.MainScreenTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.dropbox.client2.android.AuthActivity;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

	/** The host's part: the phone's SMS inbox, answering content://sms/inbox with its messages. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * A database created with a null path is held in memory and lasts as long as the provider.
		 */
		private final SQLiteDatabase sms = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			sms.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
			// One message starts with the {ls} marker that export adds and the other is plain
			// text; the import lists only the first.
			sms.execSQL("INSERT INTO inbox (address, body, date) VALUES ('+380501112233', '{ls}Milk(2)[skim];Sugar;', 1700000000000)");
			sms.execSQL("INSERT INTO inbox (address, body, date) VALUES ('+380501112233', 'See you at five', 1700000100000)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries ignore the uri and go to the inbox table with the caller's projection,
			// selection and order.
			return sms.query("inbox", projection, selection, args, null, null, order);
		}

		/**
		 * The remaining operations do nothing; the tests only read from this provider.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private File account;

	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask at once on the calling thread, so cloud uploads and downloads finish
		// within the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		account = Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.root", account.getPath());
	}

	/** Signs in to the cloud tab of a screen the way a user does: the sign-in screen comes and goes. */
	static void signIn(ActivityController<?> screen, CloudsManager clouds) {
		// Row 0 of the signed-out cloud list starts sign-in. The screen is paused and resumed
		// around the sign-in activity, and idling the main looper lets the signed-in listing
		// arrive.
		shadowOf(clouds.getListView()).performItemClick(0);
		screen.pause();
		Robolectric.buildActivity(AuthActivity.class, shadowOf(clouds).getNextStartedActivity()).setup();
		screen.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listIsExportedBySmsMailClipboardAndToTheCloud() throws Exception {
		PurchaseDetal list = ListScreenTest.openList(false);
		ListScreenTest.addItems(list, "Milk:2:1", "sugar");
		DBHelper db = new DBHelper(list);
		db.database.execSQL("UPDATE purchase_detal SET comments='skim' WHERE id_goods=1");
		db.close();
		ListScreenTest.popup(list, R.id.popup_purchasedetal_export);
		ExportPurchase export = child(list, ExportPurchase.class);
		// Each item becomes name(quantity)[comment] followed by ";", with the name lower-cased;
		// the bracket part is left out when there is no comment, as for sugar.
		assertEquals("milk(2)[skim];sugar(1);", ((EditText) export.findViewById(R.id.exportpurchase_text)).getText().toString());
		assertEquals("Items: 2", ((TextView) export.findViewById(R.id.exportpurchase_footer)).getText().toString());

		export.findViewById(R.id.exportpurchase_smsmms).performClick();
		Intent sms = shadowOf(export).getNextStartedActivity();
		// Only the SMS body carries the {ls} prefix that marks it for import.
		assertEquals("{ls}milk(2)[skim];sugar(1);", sms.getStringExtra("sms_body"));
		export.findViewById(R.id.exportpurchase_email).performClick();
		// Mail goes through a chooser, and the mail intent itself sits in the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("milk(2)[skim];sugar(1);", mail.getStringExtra(Intent.EXTRA_TEXT));
		export.findViewById(R.id.exportpurchase_buffer).performClick();
		assertEquals("milk(2)[skim];sugar(1);", ((ClipboardManager) export.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		export.findViewById(R.id.exportpurchase_cloud).performClick();
		ActivityController<CloudsExportList> toCloud = Robolectric.buildActivity(CloudsExportList.class, shadowOf(export).getNextStartedActivity()).setup();
		toCloud.get().findViewById(R.id.buckupresore_create).performClick();
		assertEquals("Please login to cloud", ShadowToast.getTextOfLatestToast());
		signIn(toCloud, toCloud.get().cloudsManager);
		File cached = new File(toCloud.get().getCacheDir(), "cache.tmp");
		cached.mkdirs(); // the list can't be saved there, so nothing is sent
		toCloud.get().findViewById(R.id.buckupresore_create).performClick();
		ok();
		assertEquals("Couldn't save the list", ShadowToast.getTextOfLatestToast());
		cached.delete();
		toCloud.get().findViewById(R.id.buckupresore_create).performClick();
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("week");
		ok();
		// The typed name gets the .lslist extension, and the file holds the export text.
		assertEquals("milk(2)[skim];sugar(1);", new String(Files.readAllBytes(new File(account, "week.lslist").toPath())));
		toCloud.get().findViewById(R.id.buckupresore_back).performClick();
		assertTrue(toCloud.get().isFinishing());
	}

	@Test
	public void typedTextBecomesANewListWithCatalogueGoodsLinked() {
		LazyShopper main = MainScreenTest.start();
		DBHelper db = new DBHelper(main);
		db.database.execSQL("UPDATE goods SET last_price=2.5 WHERE goods_name='milk'");
		main.findViewById(R.id.ib_sysmenu).performClick();
		main.pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_import).performClick();
		ImportPurchase in = child(main, ImportPurchase.class);
		in.tabHost.setCurrentTab(1);
		// With the text field still empty, nothing is imported.
		in.findViewById(R.id.importpurchase_btn_totext).performClick();
		assertEquals("Nothing to import", ShadowToast.getTextOfLatestToast());
		((EditText) in.findViewById(R.id.importpurchase_text)).setText("Milk(2)[skim];Sugar;salt(.)");
		in.findViewById(R.id.importpurchase_btn_totext).performClick();
		assertEquals("Found: 3", ShadowToast.getTextOfLatestToast()); // "(.)" is no quantity, so it stays in the name
		ok();
		// handBack returns the import's result to the main screen, which then counts one active
		// list.
		MainScreenTest.handBack(main, in);
		assertEquals("Active (1)", MainScreenTest.tab(main, 0));
		assertEquals("Exported list", Utils.GetStringQueryResult("SELECT purchase_name FROM purchase", db));
		// Milk matches catalogue goods 1, so the item is linked to it and takes its last price of
		// 2.5, along with quantity 2 and the comment.
		assertEquals(2.5, Utils.GetFloatQueryResult("SELECT price FROM purchase_detal WHERE id_goods=1", db), 0.001);
		assertEquals(2, Utils.GetFloatQueryResult("SELECT quantity FROM purchase_detal WHERE id_goods=1", db), 0.001);
		assertEquals("skim", Utils.GetStringQueryResult("SELECT comments FROM purchase_detal WHERE id_goods=1", db));
		// Sugar has no catalogue link, so it stays a hand-typed name with id_goods 0, lower-cased.
		assertEquals("sugar", Utils.GetStringQueryResult("SELECT hand_goods_name FROM purchase_detal WHERE id_goods=0", db));
		assertEquals(1, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE hand_goods_name='salt(.)'", db));
		db.close();
	}

	@Test
	public void smsAndCloudListsAreImportedIntoTheOpenList() throws Exception {
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		Files.write(new File(account, "friday.lslist").toPath(), "bread;apples(3)".getBytes());
		PurchaseDetal list = ListScreenTest.openList(false);
		ListScreenTest.popup(list, R.id.popup_purchasedetal_import);
		ActivityController<ImportPurchase> in = Robolectric.buildActivity(ImportPurchase.class, shadowOf(list).getNextStartedActivity()).setup();
		assertFalse(in.get().findViewById(R.id.importpurchase_textcontent).isShown()); // the text tab's, over the cloud's
		// Tab 0 lists the inbox, where only the {ls} message is offered.
		in.get().tabHost.setCurrentTab(0);
		assertFalse(in.get().findViewById(R.id.importpurchase_textcontent).isShown());
		ListView messages = (ListView) in.get().findViewById(R.id.contentlist);
		assertEquals(1, messages.getCount());
		shadowOf(messages).performItemClick(0);
		// Confirming adds that message's two items to the open list 1.
		ok();
		DBHelper db = new DBHelper(list);
		assertEquals(2, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_purchase=1", db));

		in = Robolectric.buildActivity(ImportPurchase.class, new Intent(list, ImportPurchase.class).putExtra("id_purchase", 1L)).setup();
		CloudsManager clouds = in.get().cloudsManager;
		signIn(in, clouds);
		assertEquals("friday.lslist", ((java.util.Map<?, ?>) clouds.getListView().getAdapter().getItem(2)).get("filename"));
		shadowOf(clouds.getListView()).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		ok();
		// The cloud file's two items bring list 1 to four, and apples, linked to goods 5, keeps
		// quantity 3.
		assertEquals(4, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_purchase=1", db));
		assertEquals(3, Utils.GetFloatQueryResult("SELECT quantity FROM purchase_detal WHERE id_goods=5", db), 0.001);
		db.close();
	}
}
