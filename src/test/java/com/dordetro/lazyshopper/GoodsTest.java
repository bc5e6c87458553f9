/*
 * Robolectric tests drive the goods catalogue screen, Goods, and its editor, EditGoods, through
 * taps, popups, context menus and faked activity results. They then check list counts, footer
 * text, toasts and rows in the database. Each test reaches Goods from the main screen through
 * openGoods and counts on the catalogue it shows there. Before each test a local
 * ProductSearchServer is started and its URL goes into the barcode.search.url system property,
 * which is restored after the test. The static helpers scan, list, footer and popup are also
 * called from ListScreenTest.
 */
package com.dordetro.lazyshopper;

import static com.dordetro.lazyshopper.MainScreenTest.child;
import static com.dordetro.lazyshopper.MainScreenTest.handBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import shoppingsearch.ProductSearchServer;

@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

	/**
	 * Started afresh for each test in startTheProductSearch and stopped in stopTheProductSearch.
	 */
	private ProductSearchServer server;
	/**
	 * The property's value from before the test, put back in stopTheProductSearch.
	 */
	private String searchUrl;

	@Before
	public void startTheProductSearch() throws Exception {
		// AsyncTask work runs inline on the calling thread, so what a tap hands to a background
		// task has finished when the tap returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new ProductSearchServer(0, ProductSearchServer.DEFAULT_PRODUCTS);
		searchUrl = System.getProperty("barcode.search.url");
		// Set before any screen is built, so a screen that reads this property during the test
		// gets the local server's URL.
		System.setProperty("barcode.search.url", server.url());
	}

	@After
	public void stopTheProductSearch() {
		System.setProperty("barcode.search.url", searchUrl);
		server.stop();
	}

	/** The host's part: the barcode scanner app is installed and answers a scan with `code`. */
	static void scan(Activity screen, int button, String code, String format) {
		// A resolver entry for the SCAN intent makes it resolve in the shadow package manager, as
		// if a scanner app were installed.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		screen.findViewById(button).performClick();
		Intent ask;
		do { // the requests made before this one are passed over
			ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		} while (!"com.google.zxing.client.android.SCAN".equals(ask.getAction()));
		// The extras SCAN_RESULT and SCAN_RESULT_FORMAT carry the code and format back as the
		// answer to the very request found by the loop above.
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
		// Runs the work the result handler posted to the main thread, so callers can assert as
		// soon as scan returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reaches Goods the way a user does, from the main screen's system menu. It then builds the
	 * screen from the intent the menu row started; setup() takes it through create, start and
	 * resume until it is visible.
	 */
	static ActivityController<Goods> openGoods() {
		LazyShopper main = MainScreenTest.start();
		main.findViewById(R.id.ib_sysmenu).performClick();
		// pwSysmenu is the popup that the button tap above opened, and its root view holds the
		// goods row.
		main.pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_goods).performClick();
		return Robolectric.buildActivity(Goods.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	static ListView list(Goods goods) {
		return (ListView) goods.findViewById(R.id.listviewgoods);
	}

	static String footer(Goods goods) {
		return ((TextView) goods.findViewById(R.id.goods_footer)).getText().toString();
	}

	/**
	 * Opens the edit popup and taps one of its rows, then idles the looper so whatever the row
	 * posted has run before the caller asserts.
	 */
	static void popup(Goods goods, int rowId) {
		goods.findViewById(R.id.goods_menuedit).performClick();
		goods.pw.getRootView().findViewById(rowId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void goodsAreBrowsedByTabsAndFilteredByWords() {
		ActivityController<Goods> controller = openGoods();
		Goods goods = controller.get();
		assertEquals(3, goods.tabHost.getTabWidget().getTabCount());
		// The catalogue starts with 8 goods in 6 groups, shown on 3 tabs; on tab 1 the first row
		// is apples.
		assertEquals(8, list(goods).getCount());
		assertEquals("Goods: 8, groups: 6", footer(goods));
		goods.tabHost.setCurrentTab(1);
		View first = list(goods).getAdapter().getView(0, null, list(goods));
		assertEquals("Apples", ((TextView) first.findViewById(R.id.goods_title)).getText().toString());

		goods.findViewById(R.id.goods_filter).performClick();
		// newIntent hands the search to the running screen as a fresh intent. The query ' CH e '
		// is trimmed and lowercased to 'ch e', which the footer shows between stars, and two goods
		// match it.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " CH e "));
		assertEquals(2, list(goods).getCount()); // cheese, chicken
		assertEquals("Filter: *ch e*", footer(goods));
		assertEquals(View.VISIBLE, goods.findViewById(R.id.goods_nofilter).getVisibility());
		goods.findViewById(R.id.goods_nofilter).performClick();
		// Clearing the filter brings back all 8 goods and says so in a toast.
		assertEquals(8, list(goods).getCount());
		assertEquals("Filter cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goodIsAddedEditedDeactivatedAndDeleted() {
		Goods goods = openGoods().get();
		goods.findViewById(R.id.goods_add).performClick();
		EditGoods edit = child(goods, EditGoods.class);
		// Saving with an empty name keeps the editor open and only shows a toast.
		edit.findViewById(R.id.editgoods_save).performClick();
		assertFalse(edit.isFinishing());
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.editgoods_name)).setText(" Pear ");
		edit.findViewById(R.id.editgoods_goodsgroup).performClick();
		SimpleDiction groups = child(edit, SimpleDiction.class);
		// The group at list position 3 is stored as id_group 4, as the query below shows.
		shadowOf(groups.getListView()).performItemClick(3); // "fruit and vegetables"
		handBack(edit, groups);
		assertEquals("Fruit and vegetables", ((TextView) edit.findViewById(R.id.editgoods_goodsgroup)).getText().toString());
		edit.findViewById(R.id.editgoods_save).performClick();
		handBack(goods, edit);
		DBHelper db = new DBHelper(goods);
		// The typed ' Pear ' is stored trimmed and lowercased, so the query looks for 'pear'; the
		// catalogue grows from 8 to 9.
		assertEquals(4, Utils.GetIntQueryResult("SELECT id_group FROM goods WHERE goods_name='pear'", db));
		assertEquals(9, list(goods).getCount());

		goods.tabHost.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		// On tab 1 row 0 is apples. The same row is set inactive, set active again and then
		// deleted, which brings the count back from 9 to 8.
		DictionTest.contextMenu(list(goods), 0, "Set inactive"); // apples
		assertEquals(0, Utils.GetIntQueryResult("SELECT is_active FROM goods WHERE goods_name='apples'", db));
		DictionTest.contextMenu(list(goods), 0, "Set active");
		assertEquals(1, Utils.GetIntQueryResult("SELECT is_active FROM goods WHERE goods_name='apples'", db));
		DictionTest.contextMenu(list(goods), 0, "Delete");
		assertEquals(8, list(goods).getCount());
		db.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as it is drawn
	public void editorShowsTheWholePrice() {
		Goods goods = openGoods().get();
		goods.findViewById(R.id.goods_add).performClick();
		EditGoods edit = child(goods, EditGoods.class);
		((ValuePicker) edit.findViewById(R.id.editgoods_price)).SetValue(1.89f);
		shadowOf(Looper.getMainLooper()).idle();
		// Native graphics mode makes measureText return real widths, so showsWhole can tell when
		// the price 1.89 is cut off by its box.
		ListScreenTest.showsWhole(((ValuePicker) edit.findViewById(R.id.editgoods_price)).ValueBox);
	}

	@Test
	public void bulkActionsWorkOnTheSelection() {
		Goods goods = openGoods().get();
		DBHelper db = new DBHelper(goods);
		// With nothing selected, a bulk action only shows a toast.
		popup(goods, R.id.popup_goods_setactive);
		assertEquals("No item selected", ShadowToast.getTextOfLatestToast());

		popup(goods, R.id.popup_goods_selectgroup);
		SimpleDiction groups = child(goods, SimpleDiction.class);
		shadowOf(groups.getListView()).performItemClick(2); // "dairy"
		handBack(goods, groups);
		assertEquals("Selected: 3", footer(goods));
		popup(goods, R.id.popup_goods_setnoactive);
		// The three dairy goods selected above become inactive.
		assertEquals(3, Utils.GetIntQueryResult("SELECT count(*) FROM goods WHERE is_active=0", db));
		popup(goods, R.id.popup_goods_unselect_all);
		popup(goods, R.id.popup_goods_selectnoactive);
		// Selecting the inactive goods picks the same three again; inverting that selection gives
		// the other 5 of 8.
		assertEquals("Selected: 3", footer(goods));
		popup(goods, R.id.popup_goods_invertselection);
		assertEquals("Selected: 5", footer(goods));

		popup(goods, R.id.popup_goods_setunit);
		SimpleDiction units = child(goods, SimpleDiction.class);
		shadowOf(units.getListView()).performItemClick(1); // "kg"
		handBack(goods, units);
		// The unit at list position 1 is stored as id_unit 3 on the five selected goods, all of
		// which are active.
		assertEquals(5, Utils.GetIntQueryResult("SELECT count(*) FROM goods WHERE id_unit=3 AND is_active=1", db));

		db.database.execSQL("UPDATE goods SET rating=5");
		popup(goods, R.id.popup_goods_clearrating);
		MainScreenTest.ok();
		// All 8 goods had rating 5, a sum of 40. After the five selected are cleared and the
		// question is confirmed, 15 remains, which is the three unselected goods' 3 × 5.
		assertEquals(15, Utils.GetIntQueryResult("SELECT sum(rating) FROM goods", db));

		popup(goods, R.id.popup_goods_select_all);
		popup(goods, R.id.popup_goods_deleteselected);
		MainScreenTest.ok();
		// Deleting every good empties the list but leaves the six groups in place.
		assertEquals(0, list(goods).getCount());
		assertEquals("Goods: 0, groups: 6", footer(goods));
		db.close();
	}

	@Test
	public void scannedCodesOpenTheirGoodOrANewOneNamedOnline() {
		Goods goods = openGoods().get();
		DBHelper db = new DBHelper(goods);
		// Milk gets a barcode directly in the database, so a scan of that code has a stored match.
		db.database.execSQL("UPDATE goods SET barcode_type='EAN_13', barcode='4820000000029' WHERE goods_name='milk'");

		scan(goods, R.id.goods_barcode, "4820000000029", "EAN_13");
		Intent known = shadowOf(goods).getNextStartedActivity();
		// A known code opens the stored good, and the started intent carries milk's id, 1.
		assertEquals(1, known.getLongExtra("id_goods", -1));

		scan(goods, R.id.goods_barcode, "5000159407236", "EAN_13");
		EditGoods edit = child(goods, EditGoods.class);
		// A code that only the search server knows opens a new good, named from the server's
		// answer and holding the scanned code, which saving keeps.
		assertEquals("Chocolate bar", ((EditText) edit.findViewById(R.id.editgoods_name)).getText().toString());
		assertEquals("5000159407236", ((TextView) edit.findViewById(R.id.editgoods_barcodetext)).getText().toString());
		edit.findViewById(R.id.editgoods_save).performClick();
		assertEquals("5000159407236", Utils.GetStringQueryResult("SELECT barcode FROM goods WHERE goods_name='chocolate bar'", db));

		scan(goods, R.id.goods_barcode, "1234567890128", "EAN_13");
		// A code the server does not know gives a toast and an empty new good with its barcode
		// info shown.
		assertEquals("Barcode not found online", ShadowToast.getTextOfLatestToast());
		// The search's progress dialog draws on the framework's dark panel: its text must be light.
		TextView searching = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(goods.getString(R.string.txt_barcode_searchonline), searching.getText().toString());
		// Luminance above 0.5 means the progress text is light on the dark panel.
		assertTrue(Color.luminance(searching.getCurrentTextColor()) > 0.5f);
		edit = child(goods, EditGoods.class);
		assertEquals("", ((EditText) edit.findViewById(R.id.editgoods_name)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.editgoods_barcodeinfo).getVisibility());
		db.close();
	}

	@Test
	public void voiceNamesTheGood() {
		Goods goods = openGoods().get();
		goods.findViewById(R.id.goods_add).performClick();
		EditGoods edit = child(goods, EditGoods.class);
		// A resolver entry for the speech intent lets the voice button start recognition.
		shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
		edit.findViewById(R.id.editgoods_voice).performClick();
		Intent listen = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(listen, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("green tea"))));
		// The recognised phrase is offered in a dialog; picking it fills the name, with the first
		// letter raised to a capital.
		AlertDialog offered = (AlertDialog) ShadowDialog.getLatestDialog();
		offered.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Green tea", ((EditText) edit.findViewById(R.id.editgoods_name)).getText().toString());
	}
}
