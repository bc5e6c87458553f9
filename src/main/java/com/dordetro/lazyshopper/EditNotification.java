/*
 * Lets the user pick a date and a time to the minute, and returns it as epoch milliseconds under
 * "datetime". onCreate sets the pickers from the incoming "datetime" extra, using the current time
 * when it is 0; save builds the value from the pickers.
 */
package com.dordetro.lazyshopper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class EditNotification extends Activity implements View.OnClickListener {
	private long CurDateTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Themes.SetCurrentTheme(this);
		setContentView(R.layout.edit_notification);
		 
		DatePicker editnotification_date=(DatePicker) findViewById(R.id.editnotification_date);
		TimePicker editnotification_time=(TimePicker) findViewById(R.id.editnotification_time);
		
		// Shows hours 0 to 23, which match the HOUR_OF_DAY value set below.
		editnotification_time.setIs24HourView(true);
	

		Bundle extras = getIntent().getExtras();
		// узнаем, с какой датой вызвали activity
		if (extras!=null) {
			CurDateTime = extras.getLong("datetime");
			
			// если дата не задана, берем текущее время
			Calendar c = Calendar.getInstance();
			// 0 means no time chosen yet, so the pickers open at the current moment.
			if (CurDateTime==0) c.setTimeInMillis(System.currentTimeMillis());
			else c.setTimeInMillis(CurDateTime);
			
			// Calendar.MONTH counts from 0, as DatePicker expects, so it is passed on unchanged.
			// No date-change listener is attached.
			editnotification_date.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
			editnotification_time.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			editnotification_time.setCurrentMinute(c.get(Calendar.MINUTE));
			
			
		}
		else {
			// Without extras the screen shows a toast and closes. The listener setup below still
			// runs before it finishes.
			Utils.ShowToast("Internal Error: No params for EditNotification.java", this);
			this.finish();	
		}

		// Определяем нажатие кнопок
		findViewById(R.id.editnotification_save).setOnClickListener(this);
		findViewById(R.id.editnotification_cancel).setOnClickListener(this);
	
	}

	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.editnotification_save:
			// Сохраняем запись
			DatePicker editnotification_date=(DatePicker) findViewById(R.id.editnotification_date);
			TimePicker editnotification_time=(TimePicker) findViewById(R.id.editnotification_time);

			Calendar c = Calendar.getInstance();
			// Clearing to 0 first sets seconds and milliseconds to zero, because set(year, month,
			// day, hour, minute) leaves them alone. Picking 14:30 thus gives exactly 14:30:00.000
			// and keeps no seconds from the current time.
			c.setTimeInMillis(0);
			c.set(editnotification_date.getYear(),
					editnotification_date.getMonth(),
					editnotification_date.getDayOfMonth(),
					editnotification_time.getCurrentHour(),
					editnotification_time.getCurrentMinute());
			
			Intent intent = new Intent();			
			intent.putExtra("datetime",c.getTimeInMillis());
			setResult(RESULT_OK, intent);
			finish();
			
			break;

		case R.id.editnotification_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

}
