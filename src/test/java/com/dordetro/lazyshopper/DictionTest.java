/*
 * Robolectric tests of the simple dictionary screens: the shop list with its add, edit and delete
 * flow, and the unit picker in select mode. The helpers render a row through the adapter to read
 * its title, fill in and save the editor, and open a row's context menu to pick an entry by label.
 * Other test classes reuse these helpers.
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
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DictionTest {

	static String row(ListView list, int pos) {
		// Renders the row fresh through the adapter, so rows that are off screen can be read as
		// well.
		View v = list.getAdapter().getView(pos, null, list);
		return ((TextView) v.findViewById(R.id.item_simplediction_title)).getText().toString();
	}

	/** Long-presses row `pos` of a list and picks `label` from its context menu. */
	static void contextMenu(ListView lv, int pos, String label) {
		// Selecting the row and idling lays it out. getChildAt counts only visible children, hence
		// the offset by the first visible position.
		lv.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition())));
		// The context menu appears as an alert dialog whose list holds the labels; if no label
		// matches, the test fails.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(label)) {
				items.performItemClick(null, i, items.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + label);
	}

	static void type(Activity editor, String name) {
		((EditText) editor.findViewById(R.id.editsimplediction_data)).setText(name);
		editor.findViewById(R.id.editsimplediction_save).performClick();
	}

	@Test
	public void shopsAreListedAddedEditedAndDeleted() {
		LazyShopper main = MainScreenTest.start();
		main.findViewById(R.id.ib_sysmenu).performClick();
		main.pwSysmenu.getRootView().findViewById(R.id.popup_sysmenu_shop).performClick();
		SimpleDiction shops = child(main, SimpleDiction.class);
		ListView list = shops.getListView();
		assertEquals("Shops", ((TextView) shops.findViewById(R.id.simplediction_title)).getText().toString());
		assertEquals(3, list.getCount());
		assertEquals("Market", row(list, 0));
		assertEquals("Items: 3", ((TextView) shops.findViewById(R.id.simplediction_footer)).getText().toString());

		shops.findViewById(R.id.simplediction_add).performClick();
		EditSimpleDiction edit = child(shops, EditSimpleDiction.class);
		assertEquals("New shop", ((TextView) edit.findViewById(R.id.editsimplediction_title)).getText().toString());
		// A blank name is refused: the editor stays open and shows a toast.
		type(edit, "  ");
		assertFalse(edit.isFinishing());
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		// The name is stored trimmed and lower-cased, then shown with its first letter
		// upper-cased; the new shop appears at row 0.
		type(edit, "  Bakery Shop ");
		handBack(shops, edit);
		assertEquals("Items: 4", ((TextView) shops.findViewById(R.id.simplediction_footer)).getText().toString());
		assertEquals("Bakery shop", row(list, 0));

		shadowOf(list).performItemClick(0);
		edit = child(shops, EditSimpleDiction.class);
		// The editor shows the stored lower-case form, not the displayed one.
		assertEquals("bakery shop", ((EditText) edit.findViewById(R.id.editsimplediction_data)).getText().toString());
		type(edit, "Baker");
		handBack(shops, edit);
		assertEquals("Baker", row(list, 0));

		DBHelper db = new DBHelper(main);
		// An item is placed in shop 5, and row 0 is deleted next; afterwards the item belongs to
		// shop 1.
		db.database.execSQL("INSERT INTO purchase_detal (id_purchase, hand_goods_name, id_shop) VALUES (1, 'bread', 5)");
		contextMenu(list, 0, "Delete");
		assertEquals(3, list.getCount());
		assertEquals(1, Utils.GetIntQueryResult("SELECT id_shop FROM purchase_detal", db));
		db.close();
	}

	@Test
	public void selectModeOffersEmptyFirstAndReturnsThePick() {
		LazyShopper main = MainScreenTest.start();
		Utils.SelectUnit(main, "Pick a unit");
		SimpleDiction units = child(main, SimpleDiction.class);
		ListView list = units.getListView();
		// Select mode puts an "<empty>" choice first and shows the prompt in the footer, so
		// catalogue units start at row 1.
		assertEquals("<empty>", row(list, 0));
		assertEquals("Pick a unit", ((TextView) units.findViewById(R.id.simplediction_footer)).getText().toString());
		assertEquals("Kg", row(list, 1));
		shadowOf(list).performItemClick(1);
		assertTrue(units.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(units).getResultCode());
		// Picking a unit returns RESULT_OK with the unit's id in the "id" extra: 3 for "Kg".
		assertEquals(3, shadowOf(units).getResultIntent().getLongExtra("id", 0));

		Utils.SelectUnit(main, "Pick a unit");
		units = child(main, SimpleDiction.class);
		units.findViewById(R.id.simplediction_back).performClick();
		// Leaving with the back button returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(units).getResultCode());
	}
}
