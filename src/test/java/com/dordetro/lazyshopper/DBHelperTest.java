/*
 * Robolectric tests of DBHelper's schema work on the app's own database file. A fresh database
 * gets the current version, seed rows and two delete rules. A hand-built version-65 database is
 * upgraded in place. Results are read through the Utils query helpers, and the helper is closed at
 * the end.
 */
package com.dordetro.lazyshopper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void newDatabaseGetsTheSchemaAndTheSeed() {
		DBHelper db = new DBHelper(context);
		assertEquals(DBHelper.DB_VERSION, db.database.getVersion());
		// Seed data: three persons, shop 1 with an empty name, and milk as goods 1 in unit 4.
		assertEquals(3, Utils.GetIntQueryResult("SELECT count(*) FROM persons", db));
		assertEquals("", Utils.GetStringQueryResult("SELECT shop_name FROM shops WHERE _id=1", db));
		assertEquals("milk", Utils.GetStringQueryResult("SELECT goods_name FROM goods WHERE _id=1", db));
		assertEquals(4, Utils.GetIntQueryResult("SELECT id_unit FROM goods WHERE goods_name='milk'", db));
		// Deleting a shop moves its items to shop 1 (the trigger).
		db.database.execSQL("INSERT INTO purchase (purchase_name) VALUES ('week')");
		db.database.execSQL("INSERT INTO purchase_detal (id_purchase, id_goods, id_shop) VALUES (1, 1, 2)");
		db.database.execSQL("DELETE FROM shops WHERE _id=2");
		assertEquals(1, Utils.GetIntQueryResult("SELECT id_shop FROM purchase_detal", db));
		// Deleting a list removes its items.
		db.database.execSQL("DELETE FROM purchase WHERE _id=1");
		assertEquals(0, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal", db));
		db.close();
	}

	@Test
	public void upgradeAddsTheNewColumnsAndDropsOrphanedItems() {
		// Writes the older three-table schema straight to the file DBHelper opens, then stamps it
		// version 65 so the next open runs the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DBHelper.DB_NAME), null);
		old.execSQL("CREATE TABLE purchase (_id INTEGER PRIMARY KEY AUTOINCREMENT, purchase_name TEXT, comments TEXT, date_create date, is_active INTEGER DEFAULT 1, textdata TEXT, use_person integer, use_shop)");
		old.execSQL("CREATE TABLE purchase_detal (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_purchase TEXT, hand_goods_name TEXT, id_goods INTEGER DEFAULT 0, is_buy INTEGER DEFAULT 0)");
		old.execSQL("CREATE TABLE goods (_id INTEGER PRIMARY KEY AUTOINCREMENT, goods_name TEXT)");
		old.execSQL("INSERT INTO purchase (purchase_name) VALUES ('kept')");
		old.execSQL("INSERT INTO purchase_detal (id_purchase, hand_goods_name) VALUES (1, 'bread')");
		// This item points at list 7, which does not exist; the upgrade removes it, leaving one
		// item.
		old.execSQL("INSERT INTO purchase_detal (id_purchase, hand_goods_name) VALUES (7, 'orphan')");
		old.setVersion(65);
		old.close();

		DBHelper db = new DBHelper(context);
		assertEquals(1, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal", db));
		// The upgrade adds notification to purchase and barcode columns to goods and
		// purchase_detal, which read back as 0 and the empty string.
		assertEquals(0, Utils.GetIntQueryResult("SELECT notification FROM purchase", db));
		assertEquals("", Utils.GetStringQueryResult("SELECT barcode FROM goods UNION ALL SELECT barcode FROM purchase_detal", db));
		// Deleting the list removes its items, so the delete rule is also in place after an
		// upgrade.
		db.database.execSQL("DELETE FROM purchase");
		assertEquals(0, Utils.GetIntQueryResult("SELECT count(*) FROM purchase_detal", db));
		db.close();
	}
}
