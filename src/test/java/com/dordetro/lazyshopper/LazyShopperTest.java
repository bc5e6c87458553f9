/*
 * Builds the main screen on a fresh app and checks the first start. It expects three tabs with the
 * first one labelled Active, an empty list with zero counts in the footer, and a database that
 * already holds goods and a units row with _id 1.
 */
package com.dordetro.lazyshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LazyShopperTest {

	@Test
	public void startBuildsTheDatabaseAndShowsThreeTabs() {
		LazyShopper main = Robolectric.buildActivity(LazyShopper.class).setup().get();
		TabHost tabs = main.tabHost;
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals("Active", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tabsText)).getText().toString());
		assertEquals("Lists: 0, items: 0, bought: 0", ((TextView) main.findViewById(R.id.footer_purchase)).getText().toString());
		assertEquals(0, ((ListView) main.findViewById(R.id.contentlist)).getCount());
		DBHelper db = new DBHelper(main);
		assertTrue(Utils.GetIntQueryResult("SELECT count(*) FROM goods", db) > 0);
		// Unit 1 has an empty name, unlike named units such as the 'L' shown for milk in
		// ListScreenTest.
		assertEquals("", Utils.GetStringQueryResult("SELECT unit_name FROM units WHERE _id=1", db));
		db.close();
	}
}
