/*
 * Robolectric tests drive a shopping list's screen, PurchaseDetal, together with its item editor,
 * bulk popups, barcode scans, voice input, inline row editing and the Clouds word layout. They
 * check footers, rows, toasts and database rows. Most tests go through listScreen, which starts
 * the app, saves two settings, makes a list named Week and opens it from the main screen; addItems
 * then fills the list the way a user types. The @Before hook makes AsyncTask work run inline, so
 * the state a tap changes is there when the tap returns. Scans reuse GoodsTest.scan and context
 * menus reuse DictionTest.contextMenu.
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
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

	@Before
	public void runBackgroundTasksInTurn() {
		// Each test gets the inline executor back, including after the held-button test replaces
		// it with a real thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		// Runs everything queued on the main looper, such as list layouts and posted updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PurchaseDetal openList(boolean extendedList) {
		return listScreen(extendedList).get();
	}

	/** Starts the app with the setting given, makes a list and opens it from the main screen. */
	static ActivityController<PurchaseDetal> listScreen(boolean extendedList) {
		LazyShopper main = MainScreenTest.start();
		// commit() writes synchronously, so the list screen reads these values when it is created
		// below.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("set_extended_list", extendedList)
				.putBoolean("set_advice_list", true).commit();
		MainScreenTest.newList(main, "Week");
		// Drops the activities that newList started, so the next started activity is the one
		// opened by the row tap.
		shadowOf(main).clearNextStartedActivities();
		ListView lists = (ListView) main.findViewById(R.id.contentlist);
		// Lets the list view lay out its rows before row 0 is tapped.
		idle();
		shadowOf(lists).performItemClick(0);
		return Robolectric.buildActivity(PurchaseDetal.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Types items into the item editor the way a user does, then closes it. */
	static void addItems(PurchaseDetal list, String... items) {
		list.findViewById(R.id.purchasedetal_add).performClick();
		EditPurchaseDetal edit = child(list, EditPurchaseDetal.class);
		for (String item : items) {
			// An item reads 'name' or 'name:quantity:price'. For example, 'Milk:2:1.5' sets
			// quantity 2 and price 1.5, while a bare name leaves both pickers as they are.
			String[] parts = item.split(":");
			((AutoCompleteTextView) edit.findViewById(R.id.editpurchasedetal_goods)).setText(parts[0]);
			if (parts.length > 1) {
				((ValuePicker) edit.findViewById(R.id.editpurchasedetal_quantity)).SetValue(Float.valueOf(parts[1]));
				((ValuePicker) edit.findViewById(R.id.editpurchasedetal_price)).SetValue(Float.valueOf(parts[2]));
			}
			edit.findViewById(R.id.editpurchasedetal_save).performClick();
			// The editor stays open after each save, so every item in the call goes in through one
			// editor session.
			assertFalse(edit.isFinishing());
		}
		// Cancel ends the session after the last save and control returns to the list.
		edit.findViewById(R.id.editpurchasedetal_cancel).performClick();
		handBack(list, edit);
	}

	static View row(PurchaseDetal list, int pos) {
		ListView lv = (ListView) list.findViewById(R.id.purchasedetal_list);
		idle();
		// getChildAt counts visible child views, so pos matches an adapter position only while the
		// list is scrolled to the top.
		return lv.getChildAt(pos);
	}

	static String title(PurchaseDetal list, int pos) {
		return ((TextView) row(list, pos).findViewById(R.id.purchasedetaltitle)).getText().toString();
	}

	static String footer(PurchaseDetal list) {
		return ((TextView) list.findViewById(R.id.purchasedetal_footer)).getText().toString();
	}

	static void popup(PurchaseDetal list, int rowId) {
		list.findViewById(R.id.purchasedetal_menuedit).performClick();
		list.pw.getRootView().findViewById(rowId).performClick();
		idle();
	}

	@Test
	public void itemsAreAddedSortedByTabsAndTappedBought() {
		PurchaseDetal list = openList(false);
		// The title is the list name followed by today's date in yyyy-MM-dd form.
		assertEquals("Week (" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ")",
				((TextView) list.findViewById(R.id.purchasedetal_title)).getText().toString());
		list.findViewById(R.id.purchasedetal_add).performClick();
		EditPurchaseDetal edit = child(list, EditPurchaseDetal.class);
		edit.findViewById(R.id.editpurchasedetal_save).performClick();
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		edit.finish();
		addItems(list, "Milk:2:1.5", "sugar:1:3");
		DBHelper db = new DBHelper(list);
		// Milk matches good 1 and its price becomes that good's last price. Sugar is not in the
		// catalogue, so its row keeps the typed name instead.
		assertEquals(1, Utils.GetIntQueryResult("SELECT id_goods FROM purchase_detal WHERE _id=1", db));
		assertEquals(1.5, Utils.GetFloatQueryResult("SELECT last_price FROM goods WHERE _id=1", db), 0.001);
		assertEquals("sugar", Utils.GetStringQueryResult("SELECT hand_goods_name FROM purchase_detal WHERE _id=2", db));

		assertEquals("Milk", title(list, 0));
		// The total is 2 × 1.5 + 1 × 3 = 6.0 $ over 2 items, with nothing bought yet.
		assertEquals("Bought 0 (0.0 $) of 2 (6.0 $)", footer(list));
		list.tabHost.setCurrentTab(1); // by group: the catalogue's groups, hand-typed items under 'Hand added'
		assertEquals("Hand added", ((TextView) row(list, 0).findViewById(R.id.purchasedetal_group)).getText().toString());
		// The hand-added row carries a warning icon.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_purchasedetal_warning).getVisibility());
		assertEquals("Dairy", ((TextView) row(list, 1).findViewById(R.id.purchasedetal_group)).getText().toString());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.purchasedetal_llgroup).getVisibility());
		list.tabHost.setCurrentTab(0);

		shadowOf((ListView) list.findViewById(R.id.purchasedetal_list)).performItemClick(0);
		// Tapping milk marks it bought: its 2 × 1.5 = 3.0 $ of the 6.0 $ total, and its title is
		// struck through.
		assertEquals("Bought 1 (3.0 $) of 2 (6.0 $)", footer(list));
		TextView milk = (TextView) row(list, 0).findViewById(R.id.purchasedetaltitle);
		assertTrue((milk.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		// System menu: bought items last, then hidden; both kept in the settings.
		list.findViewById(R.id.purchasedetal_sysmenu).performClick();
		list.pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_purchasedown).performClick();
		// With bought items moved last, sugar comes to the top.
		assertEquals("Sugar", title(list, 0));
		list.findViewById(R.id.purchasedetal_sysmenu).performClick();
		list.pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_purchasehide).performClick();
		// Hiding bought items leaves only sugar, and the choice is saved in the settings.
		assertEquals(1, ((ListView) list.findViewById(R.id.purchasedetal_list)).getCount());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("set_purchasehide", false));
		db.close();
	}

	@Test
	public void aListRestartedInAnotherThemeKeepsWorking() {
		ActivityController<PurchaseDetal> old = listScreen(false);
		addItems(old.get(), "Milk");
		old.get().findViewById(R.id.purchasedetal_sysmenu).performClick();
		old.get().pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_setting).performClick();
		// The list is paused and stopped as when Setting covers it, and Setting is built from the
		// intent that the menu row started.
		old.pause().stop();
		ActivityController<Setting> setting = Robolectric.buildActivity(Setting.class, shadowOf(old.get()).getNextStartedActivity()).setup();
		((ListPreference) setting.get().findPreference("set_theme")).setValue("2");
		setting.pause();
		// On restart after the theme change, the old list finishes and starts a new copy of
		// itself, which the rest of the test uses.
		old.restart();
		assertTrue(old.get().isFinishing());
		PurchaseDetal again = child(old.get(), PurchaseDetal.class);
		// The old screen is destroyed first, so the checks below touch only the new copy.
		old.pause().stop().destroy();

		shadowOf((ListView) again.findViewById(R.id.purchasedetal_list)).performItemClick(0);
		// Milk was added with no quantity or price set, so both the bought and total money come to
		// 0.0 $.
		assertEquals("Bought 1 (0.0 $) of 1 (0.0 $)", footer(again));
		again.findViewById(R.id.purchasedetal_add).performClick();
		child(again, EditPurchaseDetal.class);
		again.onBackPressed();
		// Calling back on the new list still finishes it after the editor has been opened from it.
		assertTrue(again.isFinishing());
	}

	/** The text fits between the view's paddings, so none of it is cut. */
	static void showsWhole(TextView view) {
		// Compares the text's width as this paint draws it with the room between the compound
		// paddings. For example, a view 100 wide with 10 of padding on each side leaves 80.
		float needed = view.getPaint().measureText(view.getText().toString());
		assertTrue(view.getText() + " in " + view.getWidth(), needed <= view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as it is drawn
	public void priceAndQuantityBoxesShowTheWholeValue() {
		PurchaseDetal list = openList(true);
		// Values of 12.5 and 16.45 are checked twice: in the extended row and in a fresh item
		// editor.
		addItems(list, "Milk:12.5:16.45");
		View r = row(list, 0);
		showsWhole(((ValuePicker) r.findViewById(R.id.item_editpurchasedetal_price)).ValueBox);
		showsWhole(((ValuePicker) r.findViewById(R.id.item_editpurchasedetal_quantity)).ValueBox);
		// The right-hand text on the row's second page must fit whole too.
		showsWhole((TextView) r.findViewById(R.id.item_editpurchasedetal_page2_right));

		list.findViewById(R.id.purchasedetal_add).performClick();
		EditPurchaseDetal edit = child(list, EditPurchaseDetal.class);
		((ValuePicker) edit.findViewById(R.id.editpurchasedetal_price)).SetValue(16.45f);
		((ValuePicker) edit.findViewById(R.id.editpurchasedetal_quantity)).SetValue(12.5f);
		idle();
		showsWhole(((ValuePicker) edit.findViewById(R.id.editpurchasedetal_price)).ValueBox);
		showsWhole(((ValuePicker) edit.findViewById(R.id.editpurchasedetal_quantity)).ValueBox);
	}

	/** The first word in a cloud that reads `text`. */
	static TextView word(Clouds cloud, String text) {
		// Looks through the children in order; a word that is not there fails the test with an
		// AssertionError.
		for (int i = 0; i < cloud.getChildCount(); i++)
			if (((TextView) cloud.getChildAt(i)).getText().toString().equals(text))
				return (TextView) cloud.getChildAt(i);
		throw new AssertionError("no " + text);
	}

	@Test
	public void itemEditorTakesGoodsFromSuggestionsAndCloudsWithUnitShopAndPerson() {
		PurchaseDetal list = openList(false);
		list.findViewById(R.id.purchasedetal_add).performClick();
		EditPurchaseDetal edit = child(list, EditPurchaseDetal.class);
		AutoCompleteTextView goods = (AutoCompleteTextView) edit.findViewById(R.id.editpurchasedetal_goods);
		// Runs the suggestion query directly on 'ch' rather than through the drop-down; cheese and
		// chicken match.
		android.database.Cursor suggested = ((GoodsSqlCursorAdapter) goods.getAdapter()).runQueryOnBackgroundThread("ch");
		assertEquals(2, suggested.getCount()); // cheese, chicken

		// Most used: a tap takes the good with its unit.
		word((Clouds) edit.findViewById(R.id.cloud_used), "milk").performClick();
		assertEquals("milk", goods.getText().toString());
		// Picking milk from the most-used cloud also sets its unit, L.
		assertEquals("L", ((TextView) edit.findViewById(R.id.editpurchasedetal_unit)).getText().toString());
		edit.findViewById(R.id.editpurchasedetal_shop).performClick();
		SimpleDiction shops = child(edit, SimpleDiction.class);
		shadowOf(shops.getListView()).performItemClick(1); // "market"
		handBack(edit, shops);
		// The shop at list position 1 is Market, which is stored as id_shop 3 below.
		assertEquals("Market", ((TextView) edit.findViewById(R.id.editpurchasedetal_shop)).getText().toString());
		edit.findViewById(R.id.editpurchasedetal_save).performClick();

		// By letter, then by group.
		word((Clouds) edit.findViewById(R.id.cloud_abc_button), "C").performClick();
		word((Clouds) edit.findViewById(R.id.cloud_abc), "chicken").performClick();
		edit.findViewById(R.id.editpurchasedetal_save).performClick();
		word((Clouds) edit.findViewById(R.id.cloud_groups_button), "Bakery").performClick();
		word((Clouds) edit.findViewById(R.id.cloud_groups), "bread").performClick();
		edit.findViewById(R.id.editpurchasedetal_save).performClick();

		DBHelper db = new DBHelper(list);
		// Milk is good 1, saved with shop 3 and unit 4. Chicken and bread are goods 4 and 7, so
		// the three saves give three rows.
		assertEquals(3, Utils.GetIntQueryResult("SELECT id_shop FROM purchase_detal WHERE id_goods=1", db));
		assertEquals(4, Utils.GetIntQueryResult("SELECT id_unit FROM purchase_detal WHERE id_goods=1", db));
		assertEquals(3, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_goods IN (1, 4, 7)", db));

		// Editing the milk row into bread changes that row; the bread row already there stays.
		edit.findViewById(R.id.editpurchasedetal_cancel).performClick();
		handBack(list, edit);
		// Row 2 is the milk row, as the count of good 1 falling to 0 below shows.
		DictionTest.contextMenu((ListView) list.findViewById(R.id.purchasedetal_list), 2, "Edit");
		edit = child(list, EditPurchaseDetal.class);
		((AutoCompleteTextView) edit.findViewById(R.id.editpurchasedetal_goods)).setText("bread");
		edit.findViewById(R.id.editpurchasedetal_save).performClick();
		assertEquals(0, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_goods=1", db));
		// Bread now has two rows: the edited former milk row and the bread row saved before it.
		assertEquals(2, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal pd, goods g WHERE pd.id_goods=g._id AND g.goods_name='bread'", db));
		db.close();
	}

	/** Words wrap into rows as wide as the cloud; each row starts below the tallest word above it. */
	@Test
	public void cloudRowsStackWithoutOverlapping() {
		Clouds cloud = new Clouds(RuntimeEnvironment.getApplication(), (android.util.AttributeSet) null);
		// Each pair is width by height in a cloud 100 wide. Row 1 holds only the 60 × 10 word,
		// since 60 + 50 > 100. Row 2 starts at top 10 with the 50 × 30 and 30 × 10 words, at lefts
		// 0 and 50. Row 3 starts at 10 + 30 = 40 with the 80 alone, because 80 + 40 > 100. Row 4
		// starts at 50 with widths 40, 30 and 20 at lefts 0, 40 and 70. Its tallest word is 20, so
		// the height is 70.
		int[][] sizes = { { 60, 10 }, { 50, 30 }, { 30, 10 }, { 80, 10 }, { 40, 20 }, { 30, 10 }, { 20, 5 } };
		for (int[] size : sizes) {
			View word = new View(RuntimeEnvironment.getApplication());
			word.setMinimumWidth(size[0]);
			word.setMinimumHeight(size[1]);
			cloud.addView(word, null);
		}
		cloud.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(70, cloud.getMeasuredHeight());
		// Children's positions are relative to the cloud, so moving the cloud to (10, 20) leaves
		// them as listed.
		cloud.layout(10, 20, 110, 90); // placed away from its parent's corner
		int[][] places = { { 0, 0 }, { 0, 10 }, { 50, 10 }, { 0, 40 }, { 0, 50 }, { 40, 50 }, { 70, 50 } };
		for (int i = 0; i < places.length; i++) {
			assertEquals("left of " + i, places[i][0], cloud.getChildAt(i).getLeft());
			assertEquals("top of " + i, places[i][1], cloud.getChildAt(i).getTop());
		}
	}

	/** A held button's repeat stops when the list takes the touch over (scrolling), as on a lift. */
	@Test
	public void aHeldButtonStopsWhenItsTouchIsCancelled() throws Exception {
		PurchaseDetal list = openList(false);
		list.findViewById(R.id.purchasedetal_add).performClick();
		ValuePicker quantity = (ValuePicker) child(list, EditPurchaseDetal.class).findViewById(R.id.editpurchasedetal_quantity);
		quantity.SetValue(50f);
		// A real single thread replaces the inline executor here, so the repeat keeps running in
		// the background while the test sleeps.
		ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
		quantity.DecButton.performLongClick();
		// ACTION_CANCEL is what a parent sends when it takes over a touch, for example when a list
		// starts scrolling.
		quantity.DecButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		Thread.sleep(5 * ValuePicker.DELAY_AUTOMODIFY);
		idle();
		// Reads the value after five repeat delays and a looper run. If a second wait of the same
		// length changes nothing, the repeat has stopped.
		float stopped = quantity.GetValue();
		Thread.sleep(5 * ValuePicker.DELAY_AUTOMODIFY);
		idle();
		assertEquals(stopped, quantity.GetValue(), 0);
	}

	@Test
	public void extendedRowSlidesToBoughtAndSetsQuantityAndPriceInline() {
		PurchaseDetal list = openList(true);
		addItems(list, "Milk:1:1");
		View r = row(list, 0);
		PageSlider pager = (PageSlider) r.findViewById(R.id.item_editpurchasedetal_pager);
		// The row opens on page 1.
		assertEquals(1, pager.getPage());
		// Slide right, towards page 0: the row jumps back and its item is marked bought.
		int width = pager.getMeasuredWidth();
		// Scrolling half a page's width and then lifting the finger moves the row towards page 0.
		// One second of looper time lets the slide finish before the database is read.
		pager.scrollTo(width / 2, 0);
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		DBHelper db = new DBHelper(list);
		assertEquals(1, Utils.GetIntQueryResult("SELECT is_buy FROM purchase_detal", db));

		// The second page: quantity and price set in the list itself; the good keeps the price.
		r = row(list, 0);
		((ValuePicker) r.findViewById(R.id.item_editpurchasedetal_quantity)).ValueBox.setText("4");
		((ValuePicker) r.findViewById(R.id.item_editpurchasedetal_price)).ValueBox.setText("2.5");
		// The set-values button stores the typed quantity on the row and the typed price as the
		// good's last price.
		r.findViewById(R.id.item_editpurchasedetal_setvalues).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(4, Utils.GetFloatQueryResult("SELECT quantity FROM purchase_detal", db), 0.001);
		assertEquals(2.5, Utils.GetFloatQueryResult("SELECT last_price FROM goods WHERE goods_name='milk'", db), 0.001);
		db.close();
	}

	@Test
	public void editModeActsOnTheSelectedItems() {
		PurchaseDetal list = openList(false);
		addItems(list, "Milk:1:1", "Bread:1:2", "tea:1:3");
		popup(list, R.id.popup_purchasedetal_editmode);
		// EditMode is a static flag, so it is read from the class rather than the screen.
		assertTrue(PurchaseDetal.EditMode);
		popup(list, R.id.popup_purchasedetal_setquanity);
		assertEquals("No item selected", ShadowToast.getTextOfLatestToast());

		popup(list, R.id.popup_purchasedetal_select_all);
		assertEquals("Selected: 3", footer(list));
		popup(list, R.id.popup_purchasedetal_setquanity);
		SetQuantity sq = child(list, SetQuantity.class);
		((RadioGroup) sq.findViewById(R.id.setquantity_mode)).check(R.id.setquantity_inc);
		((ValuePicker) sq.findViewById(R.id.setquantity_quantity)).SetValue(2f);
		// Increasing each of the 3 quantities of 1 by 2 gives a total of 3 × (1 + 2) = 9.
		sq.findViewById(R.id.setquantity_save).performClick();
		handBack(list, sq);
		DBHelper db = new DBHelper(list);
		assertEquals(9, Utils.GetFloatQueryResult("SELECT sum(quantity) FROM purchase_detal", db), 0.001);

		popup(list, R.id.popup_purchasedetal_setshop);
		SimpleDiction shops = child(list, SimpleDiction.class);
		shadowOf(shops.getListView()).performItemClick(1); // "Market"
		handBack(list, shops);
		// The shop at list position 1 is stored as id_shop 3 on all three items.
		assertEquals("Items updated", ShadowToast.getTextOfLatestToast());
		assertEquals(3, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_shop=3", db));

		popup(list, R.id.popup_purchasedetal_invertselection);
		// Inverting a full selection leaves nothing selected.
		assertEquals("Selected: 0", footer(list));
		((android.widget.CheckBox) row(list, 0).findViewById(R.id.itempurchasedetal_check)).setChecked(true);
		popup(list, R.id.popup_purchasedetal_deleteselected);
		// Only the checked row is deleted, leaving 2 of the 3 rows.
		assertEquals(2, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal", db));

		// Copy the selection to another list; goods it already holds are skipped.
		db.database.execSQL("INSERT INTO purchase (purchase_name) VALUES ('Other')");
		// The new list already holds good 1, so the copy has a good to skip.
		db.database.execSQL("INSERT INTO purchase_detal (id_purchase, id_goods) VALUES (2, 1)");
		popup(list, R.id.popup_purchasedetal_select_all);
		popup(list, R.id.popup_purchasedetal_copytolist);
		AlertDialog lists = (AlertDialog) ShadowDialog.getLatestDialog();
		lists.getListView().performItemClick(null, 0, 0);
		idle();
		// The other list ends with 2 rows: the one inserted above plus one copied.
		assertEquals(2, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_purchase=2", db));
		// Copied items arrive unbought.
		assertEquals(0, Utils.GetIntQueryResult("SELECT sum(is_buy) FROM purchase_detal WHERE id_purchase=2", db));
		db.close();
	}

	@Test
	public void popupMarksAndDeletesBoughtAfterTheQuestion() {
		PurchaseDetal list = openList(false);
		addItems(list, "Milk", "Bread", "tea");
		popup(list, R.id.popup_purchasedetal_selectbought);
		// Selecting bought marks all three items bought.
		assertEquals("Bought 3 (0.0 $) of 3 (0.0 $)", footer(list));
		shadowOf((ListView) list.findViewById(R.id.purchasedetal_list)).performItemClick(0);
		popup(list, R.id.popup_purchasedetal_inversebought);
		// Tapping row 0 unmarks it, leaving 2 bought; inverting then leaves 1 bought.
		assertEquals("Bought 1 (0.0 $) of 3 (0.0 $)", footer(list));
		popup(list, R.id.popup_purchasedetal_deletebought);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// Nothing is deleted until the question is answered.
		assertEquals(3, ((ListView) list.findViewById(R.id.purchasedetal_list)).getCount());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, ((ListView) list.findViewById(R.id.purchasedetal_list)).getCount());
		popup(list, R.id.popup_purchasedetal_selectunbought);
		popup(list, R.id.popup_purchasedetal_deleteunbought);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Once confirmed, deleting the unbought removes the last two rows.
		assertEquals(0, ((ListView) list.findViewById(R.id.purchasedetal_list)).getCount());
	}

	@Test
	public void handTypedItemsBecomeGoods() {
		PurchaseDetal list = openList(false);
		addItems(list, "sugar:1:3", "salt:1:1");
		// The menu label carries the count of hand-typed items, here 2.
		DictionTest.contextMenu((ListView) list.findViewById(R.id.purchasedetal_list), 0, "Add all to goods (2)");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two seconds of looper time let the conversion finish before the database is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		DBHelper db = new DBHelper(list);
		// Rows not linked to the catalogue carry id_goods 0, and none are left. Sugar's typed
		// price of 3 becomes its last price.
		assertEquals(0, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_goods=0", db));
		assertEquals(3, Utils.GetFloatQueryResult("SELECT last_price FROM goods WHERE goods_name='sugar'", db), 0.001);
		db.close();
	}

	@Test
	public void handTypedItemBecomesAGoodThroughTheGoodsEditor() {
		PurchaseDetal list = openList(false);
		addItems(list, "sugar:1:3");
		DictionTest.contextMenu((ListView) list.findViewById(R.id.purchasedetal_list), 0, "Add to goods");
		EditGoods edit = child(list, EditGoods.class);
		// The goods editor opens with the hand-typed name filled in.
		assertEquals("sugar", ((EditText) edit.findViewById(R.id.editgoods_name)).getText().toString());
		edit.findViewById(R.id.editgoods_save).performClick();
		handBack(list, edit);
		DBHelper db = new DBHelper(list);
		// The catalogue held eight goods, so the new good gets id 9 and the row now points to it;
		// the warning icon goes away.
		assertEquals(9, Utils.GetIntQueryResult("SELECT id_goods FROM purchase_detal", db));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_purchasedetal_warning).getVisibility());

		// A scanned code that a stored good has: that good's editor takes over and answers the list.
		addItems(list, "loaf");
		db.database.execSQL("UPDATE goods SET barcode_type='EAN_13', barcode='4820000000036' WHERE goods_name='bread'");
		DictionTest.contextMenu((ListView) list.findViewById(R.id.purchasedetal_list), 0, "Add to goods");
		edit = child(list, EditGoods.class);
		// Here the editor was opened for the hand-typed loaf. Scanning a code that bread already
		// has finishes this editor and starts another EditGoods with FLAG_ACTIVITY_FORWARD_RESULT,
		// so its answer is meant for the list's request.
		GoodsTest.scan(edit, R.id.editgoods_barcode, "4820000000036", "EAN_13");
		assertTrue(edit.isFinishing());
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		EditGoods bread = Robolectric.buildActivity(EditGoods.class, next).setup().get();
		bread.findViewById(R.id.editgoods_save).performClick();
		// the host hands the result on to the list, for its request to the first editor
		shadowOf(list).callOnActivityResult(PurchaseDetal.INT_NEWGOODS, shadowOf(bread).getResultCode(), shadowOf(bread).getResultIntent());
		// Row 2, the loaf row, now points at bread's good.
		assertEquals(Utils.GetIntQueryResult("SELECT _id FROM goods WHERE goods_name='bread'", db),
				Utils.GetIntQueryResult("SELECT id_goods FROM purchase_detal WHERE _id=2", db));
		db.close();
	}

	@Test
	public void scannedCodesMarkOrAddItems() throws Exception {
		shoppingsearch.ProductSearchServer server = new shoppingsearch.ProductSearchServer(0, shoppingsearch.ProductSearchServer.DEFAULT_PRODUCTS);
		// setProperty returns the previous URL, and the finally block puts it back and stops the
		// server even if an assertion fails.
		String searchUrl = System.setProperty("barcode.search.url", server.url());
		try {
			PurchaseDetal list = openList(false);
			addItems(list, "Milk");
			DBHelper db = new DBHelper(list);
			db.database.execSQL("UPDATE goods SET barcode_type='EAN_13', barcode='4820000000029' WHERE goods_name='milk'");
			db.database.execSQL("UPDATE goods SET barcode_type='EAN_13', barcode='4820000000036' WHERE goods_name='bread'");

			// Milk is in the list, so scanning its code marks that row bought.
			GoodsTest.scan(list, R.id.purchasedetal_barcode, "4820000000029", "EAN_13");
			assertEquals(1, Utils.GetIntQueryResult("SELECT is_buy FROM purchase_detal", db));
			assertEquals("Barcode found in the list: marked as bought", ShadowToast.getTextOfLatestToast());

			// Bread has the code but is not in the list, so the item editor opens with bread
			// filled in.
			GoodsTest.scan(list, R.id.purchasedetal_barcode, "4820000000036", "EAN_13");
			EditPurchaseDetal edit = child(list, EditPurchaseDetal.class);
			assertEquals("bread", ((AutoCompleteTextView) edit.findViewById(R.id.editpurchasedetal_goods)).getText().toString());
			edit.finish();

			// A code that only the search server knows opens the editor with the name the server
			// returns, and saving stores the code on the hand-typed row.
			GoodsTest.scan(list, R.id.purchasedetal_barcode, "4006381333931", "EAN_13");
			edit = child(list, EditPurchaseDetal.class);
			assertEquals("Stabilo pen", ((AutoCompleteTextView) edit.findViewById(R.id.editpurchasedetal_goods)).getText().toString());
			edit.findViewById(R.id.editpurchasedetal_save).performClick();
			assertEquals("4006381333931", Utils.GetStringQueryResult("SELECT barcode FROM purchase_detal WHERE hand_goods_name='stabilo pen'", db));
			db.close();
		} finally {
			System.setProperty("barcode.search.url", searchUrl);
			server.stop();
		}
	}

	@Test
	public void spokenItemsAreOfferedAndAddedOrEdited() {
		PurchaseDetal list = openList(false);
		// A resolver entry for the speech intent lets the voice button start recognition.
		shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
				new android.content.pm.ResolveInfo());
		list.findViewById(R.id.purchasedetal_voice).performClick();
		Intent listen = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("2 milk", "3")));
		shadowOf(list).receiveResult(listen, Activity.RESULT_OK, heard);
		AlertDialog offered = (AlertDialog) ShadowDialog.getLatestDialog();
		// The two recognised strings yield a single offered entry, and picking it adds milk with
		// quantity 2.
		assertEquals(1, offered.getListView().getCount());
		offered.getListView().performItemClick(null, 0, 0);
		idle();
		DBHelper db = new DBHelper(list);
		assertEquals(2, Utils.GetFloatQueryResult("SELECT quantity FROM purchase_detal WHERE id_goods=1", db), 0.001);
		// After the item is added, another recognition request is started.
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(list).getNextStartedActivityForResult().intent.getAction());
		db.close();
	}
}
