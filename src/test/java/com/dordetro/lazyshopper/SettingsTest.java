/*
 * Tests the settings screen reached from the main menu. They check that each preference key is
 * present with its summary, and that changes reach the static Setting fields and the list screen
 * once settings pause. They also check that a new theme makes the main screen restart itself when
 * it comes back, and that installing the default database in a chosen language replaces the goods
 * and leaves no lists. openSettings searches the started intents for Setting, and tap clicks a
 * preference's row in the list the way a user would.
 */
package com.dordetro.lazyshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static ActivityController<Setting> openSettings(LazyShopper main) {
		shadowOf(main).clickMenuItem(R.id.mmenu_pref);
		Intent started;
		// Other intents started earlier, such as the advice screen of the first start, are skipped
		// until the Setting intent turns up.
		do {
			started = shadowOf(main).getNextStartedActivity();
		} while (!started.getComponent().getClassName().endsWith("Setting"));
		return Robolectric.buildActivity(Setting.class, started).setup();
	}

	/** Taps a preference in the settings list, as a user does. */
	static void tap(Setting setting, String key) {
		Preference pref = setting.findPreference(key);
		ListView list = setting.getListView();
		// Rows are found by comparing the preference objects themselves, since a row's position
		// does not follow the order of the keys.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, 0);
				// Idling runs what the click posted, such as a dialog opening, before the caller
				// reads it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + key);
	}

	@Test
	public void everyKeyIsOnTheScreenWithItsSummaryAndChangesReachTheList() {
		LazyShopper main = MainScreenTest.start();
		ActivityController<Setting> controller = openSettings(main);
		Setting setting = controller.get();
		String[] keys = { "set_theme", "set_currency", "set_useprice", "set_useshop", "set_useperson", "set_vibration",
				"set_clearnotification", "set_extended_list", "set_purchasehide", "set_purchasedown", "set_search_frompos",
				"set_useclouds", "set_cloudsfont", "set_cloudsfontfloat", "set_cloudscreen_used", "set_cloudscreen_abc",
				"set_cloudscreen_groups", "set_cloudscreen_groups_symbols", "set_cloudscreen_defaultscreen", "set_buckup",
				"set_buckup_path", "set_backup_prefix", "set_buckup_previousdb", "set_install_db" };
		for (String key : keys)
			assertNotNull(key, setting.findPreference(key));
		assertEquals("Green", setting.findPreference("set_theme").getSummary().toString());
		assertEquals("$", setting.findPreference("set_currency").getSummary().toString());
		assertEquals("Medium", setting.findPreference("set_cloudsfont").getSummary().toString());

		((ListPreference) setting.findPreference("set_cloudsfont")).setValue("26");
		assertEquals("Huge", setting.findPreference("set_cloudsfont").getSummary().toString());
		// These values are written straight to preferences and take effect when the pause reads
		// them.
		setting.getPreferenceManager().getSharedPreferences().edit().putBoolean("set_useprice", false)
				.putBoolean("set_useshop", false).putBoolean("set_extended_list", false).commit();
		controller.pause();
		assertEquals(26, Setting.cloudsFontSize);

		PurchaseDetal list = ListScreenTest.openList(false);
		// With the shop turned off the list screen shows three tabs; with prices off the footer
		// reads "Bought 0 of 1".
		assertEquals(3, list.tabHost.getTabWidget().getTabCount()); // no shop tab
		ListScreenTest.addItems(list, "Milk:2:1.5");
		assertEquals("Bought 0 of 1", ListScreenTest.footer(list));
	}

	@Test
	public void aNewThemeRestartsTheOpenScreens() {
		ActivityController<LazyShopper> mainController = Robolectric.buildActivity(LazyShopper.class).setup();
		LazyShopper main = mainController.get();
		// The main screen is paused and stopped as it would be behind the settings screen, so
		// restart() below plays its return.
		mainController.pause().stop();
		ActivityController<Setting> controller = openSettings(main);
		((ListPreference) controller.get().findPreference("set_theme")).setValue("2");
		assertEquals("Dark", controller.get().findPreference("set_theme").getSummary().toString());
		controller.pause();
		mainController.restart();
		// On coming back after the theme change, the main screen finishes and starts a new copy of
		// itself.
		assertTrue(main.isFinishing());
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(LazyShopper.class.getName(), again.getComponent().getClassName());
		LazyShopper dark = Robolectric.buildActivity(LazyShopper.class, again).setup().get();
		TypedValue background = new TypedValue();
		dark.getTheme().resolveAttribute(R.attr.mainBackground, background, true);
		// The new screen's background attribute must resolve to the dark color.
		assertEquals(dark.getResources().getColor(R.color.dark_background), background.data);
	}

	@Test
	public void defaultDatabaseIsInstalledInTheChosenLanguage() {
		LazyShopper main = MainScreenTest.start();
		MainScreenTest.newList(main, "Week");
		Setting setting = openSettings(main).get();
		tap(setting, "set_install_db");
		AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog offers four languages; after choosing one, OK asks a confirming question,
		// which is also answered OK.
		assertEquals(4, languages.getListView().getCount());
		languages.getListView().performItemClick(null, 1, 1); // Ukrainian
		languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DBHelper db = new DBHelper(main);
		assertEquals("молоко", Utils.GetStringQueryResult("SELECT goods_name FROM goods WHERE _id=1", db));
		assertEquals("", Utils.GetStringQueryResult("SELECT unit_name FROM units WHERE _id=1", db));
		// The list made before the install, "Week", no longer exists.
		assertEquals(0, Utils.GetIntQueryResult("SELECT count(*) FROM purchase", db));
		db.close();
	}
}
