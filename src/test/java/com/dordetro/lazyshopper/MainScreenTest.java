/*
 * Robolectric tests that drive the main screen the way a user would: button clicks, the
 * EditPurchase and EditNotification child screens, long-press context menus and dialogs. Each test
 * then checks tab labels, footer text, database rows, scheduled alarms, notifications, started
 * intents and content provider answers. child() builds the screen the parent just started, and
 * handBack() delivers that screen's result to the parent's onActivityResult, so the lists refresh
 * only after both have run. Each test begins from a fresh start(); some open a DBHelper directly
 * to seed or read rows and close it at the end.
 */
package com.dordetro.lazyshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Runs the child activity that `parent` started, lets `input` fill it, and hands its result back. */
	static <T extends Activity> T child(Activity parent, Class<T> type) {
		// Takes one intent off the parent's record of started activities, so each started screen
		// can be claimed only once and a second call sees the next one.
		Intent started = shadowOf(parent).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Building from the very intent the parent sent carries its extras, such as a list id or
		// the copy mode, into the child; setup() runs create, start and resume.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	static void handBack(Activity parent, Activity child) {
		// A screen that refused to close, such as the editor with an empty name, stops the test
		// here rather than handing back a result it never set.
		assertTrue(child.isFinishing());
		Intent started = child.getIntent();
		// The child's own intent is matched against the intents the parent started for a result,
		// which recovers the request code for the parent's onActivityResult.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static LazyShopper start() {
		return Robolectric.buildActivity(LazyShopper.class).setup().get();
	}

	static void newList(LazyShopper main, String name) {
		// Which tab the new list joins depends on the tab showing: on tab 0 it becomes active, and
		// on tab 1 it waits.
		main.findViewById(R.id.purchase_add).performClick();
		EditPurchase edit = child(main, EditPurchase.class);
		((EditText) edit.findViewById(R.id.editpurchase_name)).setText(name);
		edit.findViewById(R.id.editpurchase_save).performClick();
		handBack(main, edit);
	}

	static String tab(LazyShopper main, int i) {
		// Tab labels carry a count only when it is nonzero, for example "Active (1)" but plain
		// "Active" once the list has moved away.
		return ((TextView) main.tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString();
	}

	/** Long-presses row `pos` of the lists and picks `label` from the context menu that opens. */
	static void contextMenu(LazyShopper main, int pos, String label) {
		DictionTest.contextMenu((ListView) main.findViewById(R.id.contentlist), pos, label);
	}

	/** Answers the question on screen with OK. */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button hands its click to the listener through the main looper, so the
		// listener has not run until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newListIsSavedAndAnEmptyNameIsRefused() {
		LazyShopper main = start();
		main.findViewById(R.id.purchase_add).performClick();
		EditPurchase edit = child(main, EditPurchase.class);
		edit.findViewById(R.id.editpurchase_save).performClick();
		// The refused save leaves the editor open, which is why handBack is not used here.
		assertFalse(edit.isFinishing());
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());

		newList(main, " Week ");
		assertEquals("Active (1)", tab(main, 0));
		main.tabHost.setCurrentTab(1);
		// The footer counts only the lists of the tab showing, so the Waiting tab reads all zeros
		// while the one list is active.
		assertEquals("Lists: 0, items: 0, bought: 0", ((TextView) main.findViewById(R.id.footer_purchase)).getText().toString());
		newList(main, "Later");
		assertEquals("Waiting (1)", tab(main, 1));
	}

	@Test
	public void contextMenuEditsCopiesMovesAndDeletesLists() {
		LazyShopper main = start();
		newList(main, "Week");
		DBHelper db = new DBHelper(main);
		// Seeds a bought item on list id 1, the only list in the fresh database; the copy below
		// must reset its bought flag.
		db.database.execSQL("INSERT INTO purchase_detal (id_purchase, hand_goods_name, is_buy) VALUES (1, 'bread', 1)");
		main.tabHost.setCurrentTab(0);

		contextMenu(main, 0, "Copy to templates");
		EditPurchase edit = child(main, EditPurchase.class);
		((EditText) edit.findViewById(R.id.editpurchase_name)).setText("Template");
		edit.findViewById(R.id.editpurchase_save).performClick();
		handBack(main, edit);
		assertEquals("Templates (1)", tab(main, 2));
		assertEquals(0, Utils.GetIntQueryResult("SELECT is_buy FROM purchase_detal WHERE id_purchase=2", db));
		assertEquals("bread", Utils.GetStringQueryResult("SELECT hand_goods_name FROM purchase_detal WHERE id_purchase=2", db));

		// Row 0 on the Active tab is "Week"; once moved, Active drops to zero and its label loses
		// the count.
		contextMenu(main, 0, "Move to waiting");
		assertEquals("Active", tab(main, 0));
		assertEquals("Waiting (1)", tab(main, 1));

		main.tabHost.setCurrentTab(2);
		// Copying the template back creates a third list, "Again", on the Active tab while the
		// Templates tab stays shown.
		contextMenu(main, 0, "Copy to active");
		edit = child(main, EditPurchase.class);
		((EditText) edit.findViewById(R.id.editpurchase_name)).setText("Again");
		edit.findViewById(R.id.editpurchase_save).performClick();
		handBack(main, edit);
		assertEquals("Active (1)", tab(main, 0));

		// Row 0 of the Templates tab is still the template, so the editor opens filled with its
		// name; it is left open without a result.
		contextMenu(main, 0, "Edit");
		edit = child(main, EditPurchase.class);
		assertEquals("Template", ((EditText) edit.findViewById(R.id.editpurchase_name)).getText().toString());

		// Deleting the template zeroes the Templates count and also removes its item rows, checked
		// by id_purchase 2.
		contextMenu(main, 0, "Delete");
		assertEquals("Templates", tab(main, 2));
		assertEquals(0, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal WHERE id_purchase=2", db));
		db.close();
	}

	/** Sets a reminder on row `pos` for tomorrow at `hour`:30 through the pickers; gives its time. */
	static long remind(LazyShopper main, int pos, int hour) {
		// The date is set to tomorrow so the time lies in the future whatever the current hour.
		contextMenu(main, pos, "Set reminder");
		EditNotification en = child(main, EditNotification.class);
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) en.findViewById(R.id.editnotification_date)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		((TimePicker) en.findViewById(R.id.editnotification_time)).setCurrentHour(hour);
		((TimePicker) en.findViewById(R.id.editnotification_time)).setCurrentMinute(30);
		en.findViewById(R.id.editnotification_save).performClick();
		handBack(main, en);
		assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
		// The same Calendar is reused for the expected time, with seconds and milliseconds zeroed;
		// hour 18 gives tomorrow at 18:30:00.000 local time.
		when.set(Calendar.HOUR_OF_DAY, hour);
		when.set(Calendar.MINUTE, 30);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		return when.getTimeInMillis();
	}

	@Test
	public void reminderIsScheduledFiresAndComesBackAfterBoot() {
		LazyShopper main = start();
		newList(main, "Week");
		long when = remind(main, 0, 18);
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(when, alarm.triggerAtTime);

		// The alarm fires: a notification for the list shows and the reminder is cleared.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The receiver is called with the intent saved in the alarm's PendingIntent, which is the
		// intent the alarm would deliver.
		new AlarmReceiver().onReceive(main, fired);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		DBHelper db = new DBHelper(main);
		// With one list in the table, the first row read is that list; its stored reminder time is
		// back to 0.
		assertEquals(0, Utils.GetLongQueryResult("SELECT notification FROM purchase", db));
		assertNull(shadowOf(am).peekNextScheduledAlarm());

		// Puts the reminder time back in the table, then sends the boot broadcast; the receiver
		// schedules the alarm again from that stored time.
		db.database.execSQL("UPDATE purchase SET notification=" + when);
		new AlarmReceiver().onReceive(main, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(when, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		db.close();
	}

	@Test
	public void clearedRemindersLeaveOnlyTheNextAlarm() {
		LazyShopper main = start();
		newList(main, "Week");
		newList(main, "Party");
		remind(main, 0, 18);
		long later = remind(main, 1, 20);
		ShadowAlarmManager am = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// Two reminders, 18:30 for list 1 and 20:30 for list 2, still give a single scheduled
		// alarm.
		assertEquals(1, am.getScheduledAlarms().size());

		contextMenu(main, 0, "Clear reminder");
		assertEquals(1, am.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(later, alarm.triggerAtTime);
		// Rows follow creation order, so row 1 is "Party", list id 2, and its id travels in the
		// alarm intent's extra.
		assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getLongExtra("id_purchase", 0));

		// Unticking the box in the list's editor clears the last one.
		contextMenu(main, 1, "Edit");
		EditPurchase edit = child(main, EditPurchase.class);
		// The box starts ticked because a reminder is set; the click unticks it, and saving clears
		// the reminder and its alarm.
		edit.findViewById(R.id.editpurchase_checknotification).performClick();
		edit.findViewById(R.id.editpurchase_save).performClick();
		handBack(main, edit);
		assertTrue(am.getScheduledAlarms().isEmpty());
	}

	@Test
	public void menusOpenTheirScreens() {
		LazyShopper main = start();
		shadowOf(main).getNextStartedActivity(); // the "what's new" advice of the first start
		assertTrue(shadowOf(main).clickMenuItem(R.id.mmenu_about));
		about ab = child(main, about.class);
		// child() has already checked that the about screen is the one started; its text must
		// contain the version.
		assertTrue(((TextView) ab.findViewById(R.id.about_info)).getText().toString().contains("version 1.0"));
		assertTrue(shadowOf(main).clickMenuItem(R.id.mmenu_pref));
		assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// rows and opens are parallel: the popup row at index i must start the class named at
		// opens[i].
		int[] rows = { R.id.popup_sysmenu_goods, R.id.popup_sysmenu_goodsgroup, R.id.popup_sysmenu_person, R.id.popup_sysmenu_shop,
				R.id.popup_sysmenu_unit, R.id.popup_sysmenu_setting, R.id.popup_sysmenu_import, R.id.popup_sysmenu_help };
		String[] opens = { "Goods", "SimpleDiction", "SimpleDiction", "SimpleDiction", "SimpleDiction", "Setting", "ImportPurchase", "Advice" };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(R.id.ib_sysmenu).performClick();
			assertTrue(main.pwSysmenu.isShowing());
			main.pwSysmenu.getRootView().findViewById(rows[i]).performClick();
			// The popup must close after a row click; the message names the expected screen so a
			// failure shows which row.
			assertFalse(opens[i], main.pwSysmenu.isShowing());
			assertEquals("com.dordetro.lazyshopper." + opens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(main).clickMenuItem(R.id.mmenu_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void firstStartShowsWhatsNewAndLaterStartsAskForARatingAfterThreeDays() {
		LazyShopper main = start();
		Intent advice = shadowOf(main).getNextStartedActivity();
		assertEquals(0, advice.getIntExtra("id_advice", -1));
		// No rating dialog appears on the first start.
		assertNull(ShadowDialog.getLatestDialog());

		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putLong("set_rate_lastlaunch", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
		// Reloads the static settings from preferences, so the next start sees the older launch
		// time.
		Setting.ReadSetting(main);
		LazyShopper again = start();
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(again).getNextStartedActivity();
		assertEquals(Uri.parse("https://market.android.com/details?id=com.dordetro.lazyshopper"), store.getData());
		// Accepting the rating opens the store page and records set_rate_dialog as true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("set_rate_dialog", false));
	}

	@Test
	public void adviceScreensPageWithPreviousAndNext() {
		LazyShopper main = start();
		shadowOf(main).getNextStartedActivity();
		Utils.showAdvice(main, 1, true);
		Advice advice = child(main, Advice.class);
		// Page 1 shows a previous button; Next finishes this page and starts page 2 from the
		// advice screen itself.
		assertTrue(advice.findViewById(R.id.advice_prev).isShown());
		advice.findViewById(R.id.advice_next).performClick();
		assertTrue(advice.isFinishing());
		assertEquals(2, shadowOf(advice).getNextStartedActivity().getIntExtra("id_advice", -1));
		Utils.showAdvice(main, 5, true);
		advice = child(main, Advice.class);
		// Page 5 has no Next button; Close only finishes the screen.
		assertFalse(advice.findViewById(R.id.advice_next).isShown());
		advice.findViewById(R.id.advice_close).performClick();
		assertTrue(advice.isFinishing());
	}

	@Test
	public void providerAnswersForWidgets() {
		LazyShopper main = start();
		newList(main, "Week");
		DBHelper db = new DBHelper(main);
		// The first item, goods 1 at 2 × 1.5, gives the 3.0 sum; the hand-entered bought item has
		// no price but is still counted in items, making 2.
		db.database.execSQL("INSERT INTO purchase_detal (id_purchase, id_goods, quantity, price) VALUES (1, 1, 2, 1.5)");
		db.database.execSQL("INSERT INTO purchase_detal (id_purchase, hand_goods_name, is_buy) VALUES (1, 'bread', 1)");
		db.close();
		android.content.ContentResolver cr = main.getContentResolver();
		Cursor c = cr.query(Uri.parse("content://com.dordetro.lazyshopper/lists/active"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Week", c.getString(c.getColumnIndex("purchase_name")));
		assertEquals(2, c.getInt(c.getColumnIndex("items")));
		assertEquals(3.0, c.getDouble(c.getColumnIndex("items_sum")), 0.001);
		c = cr.query(Uri.parse("content://com.dordetro.lazyshopper/listdetal/1"), null, null, null, null);
		assertEquals(1, c.getCount());
		c = cr.query(Uri.parse("content://com.dordetro.lazyshopper/listdetalall/1"), null, null, null, null);
		assertEquals(2, c.getCount());
		c = cr.query(Uri.parse("content://com.dordetro.lazyshopper/currency"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("$", c.getString(0));
		c = cr.query(Uri.parse("content://com.dordetro.lazyshopper/lists/1"), null, null, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(c.getColumnIndex("items")));
		assertEquals(3.0, c.getDouble(c.getColumnIndex("items_sum")), 0.001);
		// A single-list URI reports the cursor item MIME type.
		assertEquals("vnd.android.cursor.item/vnd.dordetro.lazyshopper.rec", cr.getType(Uri.parse("content://com.dordetro.lazyshopper/lists/1")));
		assertNotNull(cr.query(Uri.parse("content://com.dordetro.lazyshopper/events"), null, null, null, null));

		// Leaving the main screen asks the widgets to refresh and notifies the lists' URIs.
		Robolectric.buildActivity(LazyShopper.class).setup().pause();
		assertEquals("com.dordetro.lazyshopperwidgets.FORCE_WIDGET_UPDATE",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertEquals(Uri.parse("content://com.dordetro.lazyshopper/lists/active"), shadowOf(cr).getNotifiedUris().get(1).uri);
	}

	/**
	 * A screen that rebuilt its list on a tab change leaves no closed cursor among those it manages,
	 * which the device would requery, and fail on, when the screen comes back from another one.
	 */
	static void managesNoClosedCursor(Activity screen) {
		for (Cursor managed : shadowOf(screen).getManagedCursors())
			assertFalse(managed.isClosed());
	}

	@Test
	public void screensLeaveNoClosedCursorManagedAfterATabChange() {
		// Each screen switches to its second tab, which rebuilds its list, before its managed
		// cursors are checked.
		LazyShopper main = start();
		main.tabHost.setCurrentTab(1);
		managesNoClosedCursor(main);
		PurchaseDetal list = ListScreenTest.openList(false);
		list.tabHost.setCurrentTab(1);
		managesNoClosedCursor(list);
		Goods goods = GoodsTest.openGoods().get();
		goods.tabHost.setCurrentTab(1);
		managesNoClosedCursor(goods);
	}

	@Test
	public void trialAdsServeNothingAndTheBoxStaysHidden() {
		LazyShopper main = start();
		// A fresh install runs in trial mode.
		assertTrue(Setting.trialMode);
		new AdService(main, R.id.adView).getAds(1, AdService.AD_FIRST);
		// Idling lets any answer the ad request posted reach the view before it is checked; the
		// box stays GONE with no children.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.view.View.GONE, main.findViewById(R.id.adView).getVisibility());
		assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.adView)).getChildCount());
	}
}
