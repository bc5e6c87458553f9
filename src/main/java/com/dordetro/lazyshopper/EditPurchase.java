/*
 * Creates a new row in the purchase table or edits one, including an optional notification time. A
 * positive "id_purchase" loads the name, comment and stored time; otherwise the title shows the
 * optional caption. The checkbox shows or hides a time button. That button opens EditNotification,
 * whose answer sets CurNotification. On save the row is written, and
 * AlarmReceiver.SetNextNotification runs only when the time differs from the one loaded.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditPurchase extends Activity implements View.OnClickListener {
	private DBHelper dbHelper;
	/**
	 * Taken from the caller and saved unchanged. The value 2 hides the notification checkbox.
	 */
	private int CurIsActive;
	private long CurIDPurchase;
	/**
	 * Epoch milliseconds of the reminder, with 0 meaning none.
	 */
	private long CurNotification;
	/**
	 * The time as loaded. Save compares it with CurNotification to decide whether the reminder
	 * must be rescheduled.
	 */
	private long PrevNotification;
	
	private static final int INT_NOTIFICATION = 101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);
		setContentView(R.layout.edit_purchase);
		// создаем объект для создания и управления версиями БД
		dbHelper = new DBHelper(this);

		Bundle extras = getIntent().getExtras();
		// узнаем, для какого purchase вызвали activity
		CurIDPurchase = extras.getLong("id_purchase");

		// A missing "is_active" reads as 0.
		CurIsActive = extras.getInt("is_active");

		TextView Title = (TextView) findViewById(R.id.editpurchase_title);

		// если больше 0, то вызвали для редактирования
		if (CurIDPurchase > 0) {
			Title.setText(getString(R.string.txt_editpurchase_edit_title));

			Cursor dbPurchaseCursor = dbHelper.database.rawQuery(
					"SELECT purchase_name, comments, notification FROM purchase WHERE _id="
							+ CurIDPurchase, null);
			// A row with this _id must exist, because its columns are read straight after
			// moveToFirst.
			dbPurchaseCursor.moveToFirst();

			((EditText) findViewById(R.id.editpurchase_name)).setText(dbPurchaseCursor
					.getString(0));

			((EditText) findViewById(R.id.editpurchase_comment))
					.setText(dbPurchaseCursor.getString(1));

			CurNotification = dbPurchaseCursor.getLong(2);
			PrevNotification = CurNotification;
			
			dbPurchaseCursor.close();
			
			((CheckBox) findViewById(R.id.editpurchase_checknotification)).setChecked(CurNotification>0);
		} else {

			String cap;
			// A new purchase needs a "caption" extra. An empty string gives the plain new title.
			cap = extras.getString("caption");

			if (cap.equals(""))
				Title.setText(getString(R.string.txt_editpurchase_new_title));
			else
				Title.setText(getString(R.string.txt_editpurchase_new_title)
						+ " (" + cap + ")");

			CurNotification=PrevNotification=0;
			
			((CheckBox) findViewById(R.id.editpurchase_checknotification)).setChecked(false);
			
		}		
		
		// The checkbox is only hidden, so its checked state still controls whether
		// UpdateNotification shows the time button.
		if (CurIsActive == 2) {
			findViewById(R.id.editpurchase_checknotification).setVisibility(View.GONE);
		}

		UpdateNotification();
		
		// Определяем нажатие кнопок
		findViewById(R.id.editpurchase_save).setOnClickListener(this);
		findViewById(R.id.editpurchase_cancel).setOnClickListener(this);
		

		findViewById(R.id.editpurchase_notification).setOnClickListener(this);
		findViewById(R.id.editpurchase_checknotification).setOnClickListener(this);
	}
	
	/**
	 * Shows the time button only while the box is checked, labelled with the time as dd.MM.yy
	 * HH:mm. A time of zero or less is reset to 0 and shown as empty text.
	 */
	private void UpdateNotification() {
		Button b=((Button) findViewById(R.id.editpurchase_notification));
		
		if (((CheckBox) findViewById(R.id.editpurchase_checknotification)).isChecked()) {
		b.setVisibility(View.VISIBLE);
		
		if (CurNotification>0) {
			SimpleDateFormat format=new SimpleDateFormat("dd.MM.yy HH:mm");
			Date date=new Date(CurNotification);
			b.setText( format.format(date));			
		} else {
			CurNotification=0;
			b.setText(getString(R.string.txt_empty));
		}} else {
			b.setVisibility(View.GONE);
		}
	}

	// Обработчик нажатий кнопок
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editpurchase_checknotification: {
			if (!((CheckBox) findViewById(R.id.editpurchase_checknotification)).isChecked())
			{
				// Unchecking clears the time, so save stores 0 and no reminder is kept.
				CurNotification = 0;
			}
			UpdateNotification();
			break;
		}

		case R.id.editpurchase_notification: {
			Intent i = new Intent(this, EditNotification.class);
			// Sends the current time. A value of 0 makes EditNotification open at the current
			// moment.
			i.putExtra("datetime", CurNotification);
			startActivityForResult(i, INT_NOTIFICATION);
			break;
		}
		case R.id.editpurchase_save:
			// Сохраняем запись
			EditText gn_name = (EditText) findViewById(R.id.editpurchase_name);
			// Unlike goods names, purchase names keep their case and are only trimmed.
			String CurName = gn_name.getText().toString().trim();

			if (!CurName.equals("")) {
				ContentValues cv = new ContentValues();
				cv.put("purchase_name", CurName);
				cv.put("comments",
						((EditText) findViewById(R.id.editpurchase_comment))
								.getText().toString());
				cv.put("is_active", CurIsActive);
				cv.put("notification", CurNotification);

				if (CurIDPurchase > 0) {
					dbHelper.database.update("purchase", cv, "_id=" + CurIDPurchase,
							null);
				} else {
					CurIDPurchase = dbHelper.database.insert("purchase", null, cv);
				}

				Intent intent = new Intent();
				intent.putExtra("id", CurIDPurchase);
				setResult(RESULT_OK, intent);
				
				// The reminder is rescheduled only when the time changed. A new purchase saved
				// without a time, where both values stay 0, skips it.
				if (CurNotification!=PrevNotification) 
					AlarmReceiver.SetNextNotification(this);
				
				finish();
			} else {
				Utils.ShowToast(getString(R.string.txt_messages_nodata),
						getApplicationContext());
			}

			break;

		case R.id.editpurchase_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	  super.onActivityResult(requestCode, resultCode, data);
	  // A cancelled EditNotification leaves CurNotification as it was.
	  if (resultCode == Activity.RESULT_OK) {
	    switch (requestCode){
	      case INT_NOTIFICATION: {		
	    	Bundle extras=data.getExtras();

	    	CurNotification=extras.getLong("datetime");
	        UpdateNotification();
	    	break;
	      }
	   }
	  } 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// закрываем подключение
		dbHelper.close();
	}
}
