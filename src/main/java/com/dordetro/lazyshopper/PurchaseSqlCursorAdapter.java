/*
 * Fills each row of the purchase list with the purchase name, comments, a date line and an item
 * summary. getView inflates a row only when no recycled view is given, then looks up the children
 * by id on each call. If a notification time above 0 is stored, the date line shows that time in
 * bold italic, formatted with the locale's date-time pattern, and the alarm icon is visible.
 * Otherwise it shows the creation date in normal style. The item line adds the total sum only when
 * prices are enabled.
 */
package com.dordetro.lazyshopper;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class  PurchaseSqlCursorAdapter extends SimpleCursorAdapter {

	private Cursor currentCursor;
	private Context context;
	
	
	public PurchaseSqlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, DBHelper dbHelper) {
		super(context, layout, c, from, to);
		currentCursor = c;
		this.context=context;
	}

	
	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		if (inView == null) {
            LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inView = inflater.inflate(R.layout.item_purchase, null);
		}

		// All the reads below come from this row, so the cursor is moved before any of them.
		currentCursor.moveToPosition(pos);
		TextView title = (TextView) inView.findViewById(R.id.purchase_title);
		title.setText(currentCursor.getString(currentCursor.getColumnIndex("purchase_name")));

		TextView comments = (TextView) inView.findViewById(R.id.purchase_commetns);
		comments.setText(currentCursor.getString(currentCursor.getColumnIndex("comments")));

		TextView date = (TextView) inView.findViewById(R.id.purchase_date);
		// The notification value is epoch milliseconds, as new Date(n) uses it; 0 or less means no
		// reminder is set.
		long n = currentCursor.getLong(currentCursor.getColumnIndex("notification"));
		ImageView nview = (ImageView) inView.findViewById(R.id.img_purchase_alarm);
		
		// Both branches set the icon's visibility and the text style, so a recycled row never
		// keeps the previous row's alarm look.
		if (n > 0L) {
			nview.setVisibility(ImageView.VISIBLE);
			date.setText((new SimpleDateFormat(context.getResources().getString(R.string.locate_datetime_format))).format(new Date(n)));
			date.setTextAppearance(context, R.style.boldItalicText);
		} else {
			nview.setVisibility(ImageView.GONE);
			date.setText(currentCursor.getString(currentCursor.getColumnIndex("date_create")));
			date.setTextAppearance(context, R.style.normalText);
		}

		TextView items = (TextView) inView.findViewById(R.id.purchase_items);
		// With prices on, the format string gets two arguments, the item count and the
		// money-formatted items_sum; without prices it gets the count only.
		if (Setting.usePrice)
			items.setText(String.format(context.getString(R.string.layout_listitem_purchase_items), currentCursor.getString(currentCursor.getColumnIndex("items")), Utils.GetMoneyStr(context, currentCursor.getFloat(currentCursor.getColumnIndex("items_sum")))));
		else
			items.setText(String.format(context.getString(R.string.layout_listitem_purchase_items_noprice), currentCursor.getString(currentCursor.getColumnIndex("items"))));
			
		return inView;
	}
}
