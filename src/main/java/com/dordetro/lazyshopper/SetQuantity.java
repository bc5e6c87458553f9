/*
 * Screen that changes the quantity of several purchase_detal rows in one step. The ids arrive as a
 * comma-separated "list_id" extra, together with a title to show. The radio group chooses whether
 * the picker value sets, raises or lowers the quantity, and it starts on "set". Save runs one
 * UPDATE over all the ids, shows a toast and returns RESULT_OK; cancel returns RESULT_CANCELED.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class SetQuantity extends Activity implements View.OnClickListener {
	private String listID;
	protected SeekBar mSeekBar;
	protected ValuePicker Quantity; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);
		setContentView(R.layout.set_quantity);
		Bundle extras = getIntent().getExtras();
		// A comma-separated list of row ids, for example "4, 7,9".
		listID=extras.getString("list_id");
		((TextView) findViewById(R.id.setquantity_title)).setText(extras.getString("title"));
		((RadioGroup) findViewById(R.id.setquantity_mode)).check(R.id.setquantity_value);
		
		Quantity = ((ValuePicker) findViewById(R.id.setquantity_quantity));
		
		Button btn=(Button) findViewById(R.id.setquantity_save);
		btn.setOnClickListener(this);
		btn=(Button) findViewById(R.id.setquantity_cancel);
		btn.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		// The database is opened on every click and closed at the end, whichever button was
		// pressed.
		SQLiteDatabase CurDB = (new DBHelper(this)).getWritableDatabase();
		switch (v.getId()) {
		// нажали OK
		case R.id.setquantity_save:
			// Each id is bound to its own ? placeholder; the picker value is written straight into
			// the SQL text.
			Object[] ids = parseIds(listID);
			String inList = placeholders(ids.length);
			switch (((RadioGroup) findViewById(R.id.setquantity_mode)).getCheckedRadioButtonId()){
			case R.id.setquantity_value:
				Utils.ShowToast(String.format(getString(R.string.txt_setquantity_toast_value), 
						Quantity.GetValue()), this);
				CurDB.execSQL("UPDATE purchase_detal SET quantity="
						+ Quantity.GetValue()
						+ " WHERE _id in ("
						+ inList
						+ ")", ids);
				break;
			case R.id.setquantity_inc:
				// This update and the one below are relative to each row's current quantity, so
				// with a value of 2 a row at 5 becomes 7, or 3 when lowering.
				CurDB.execSQL("UPDATE purchase_detal SET quantity=quantity+"
						+ Quantity.GetValue()
						+ " WHERE _id in ("
						+ inList
						+ ")", ids);
				Utils.ShowToast(String.format(getString(R.string.txt_setquantity_toast_inc), 
						Quantity.GetValue()), this);
				break;
			case R.id.setquantity_dec:
				CurDB.execSQL("UPDATE purchase_detal SET quantity=quantity-"
						+ Quantity.GetValue()
						+ " WHERE _id in ("
						+ inList
						+ ")", ids);
				Utils.ShowToast(String.format(getString(R.string.txt_setquantity_toast_dec), 
						Quantity.GetValue()), this);
				break;
				// With no known mode checked, no update runs, but the screen still returns
				// RESULT_OK.
				default:
			}
				
			setResult(RESULT_OK);
			finish();
			break;
							
		case R.id.setquantity_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		CurDB.close();
		
	}

	/**
	 * Splits on commas, trims each part and parses it as a long, so "4, 7,9" gives [4, 7, 9]. A
	 * non-numeric or empty part, including an empty list, throws NumberFormatException.
	 */
	private static Object[] parseIds(String list) {
		String[] parts = list.split(",");
		Object[] ids = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			ids[i] = Long.valueOf(parts[i].trim());
		return ids;
	}

	/**
	 * Builds one ? per id: placeholders(3) gives "?,?,?", and a count of 0 gives "".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}
}
