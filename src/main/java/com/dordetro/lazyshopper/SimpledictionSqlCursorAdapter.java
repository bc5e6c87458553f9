/*
 * Renders each dictionary row by hand. getView reuses the recycled view or inflates the item
 * layout, moves the shared cursor to the row, and sets the title from the "name" column with its
 * first letter upper-cased. The icon comes from SimpleDiction's current icon.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Binds one dictionary row: the name with its first letter upper-cased, and the dictionary's icon.
 */
public class SimpledictionSqlCursorAdapter extends SimpleCursorAdapter {

	private Cursor currentCursor;
	private Context context;

	public SimpledictionSqlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, DBHelper dbHelper) {
		super(context, layout, c, from, to);
		currentCursor = c;
		this.context = context;
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		if (inView == null) {
			LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inView = inflater.inflate(R.layout.item_simplediction, null);
		}
		// This getView skips the base adapter's own binding, so the cursor has to be positioned
		// here before the column is read.
		currentCursor.moveToPosition(pos);
		TextView title = (TextView) inView.findViewById(R.id.item_simplediction_title);
		title.setText(Utils.UpperFirstLetter(currentCursor.getString(currentCursor.getColumnIndex("name"))));
		inView.findViewById(R.id.item_simplediction_icon).setBackgroundResource(SimpleDiction.CurIcon);
		return inView;
	}
}
