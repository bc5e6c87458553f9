/*
 * Builds the LazyShopper activity through Robolectric, prints the texts of its tabs, list rows and
 * footer, then draws the whole window into a bitmap and saves it as a PNG.
 */
package com.dordetro.lazyshopper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: LazyShopper inside the Utils application, as a launcher starts it, on a fresh
 * database. It prints the main screen's texts and writes its picture to target/start.png. Run it
 * with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out before they are read and drawn.
		LazyShopper main = Robolectric.buildActivity(LazyShopper.class).setup().get();
		TabWidget tabs = main.tabHost.getTabWidget();
		System.out.println("== " + main.getString(R.string.app_name));
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText()
					+ (i == main.tabHost.getCurrentTab() ? " (current)" : ""));
		ListView lists = (ListView) main.findViewById(R.id.contentlist);
		for (int i = 0; i < lists.getCount(); i++) {
			// Each row is built afresh from the adapter, not taken from the ListView's children,
			// so rows beyond the visible area are printed too.
			View row = lists.getAdapter().getView(i, null, lists);
			System.out.println("list: " + ((TextView) row.findViewById(R.id.purchase_title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.purchase_items)).getText());
		}
		System.out.println("footer: " + ((TextView) main.findViewById(R.id.footer_purchase)).getText());

		View decor = main.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: target/start.png");
	}
}
