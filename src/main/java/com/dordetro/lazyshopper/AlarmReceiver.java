/*
 * Handles two broadcasts. On boot it only reschedules the next reminder. On its own alarm it posts
 * a notification for the purchase in "id_purchase", summarising that purchase's unbought items and
 * their total cost. It then zeroes that purchase's notification time and schedules the next one.
 * SetNextNotification keeps at most one pending alarm, because every call builds the same intent
 * with request code 0. Widgets are refreshed after either branch.
 */
package com.dordetro.lazyshopper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Alarm intents carry this action, so the PendingIntent built for cancel matches the one that
	 * was set.
	 */
	public static String ACTION_ALARM_UPDATE = "alarm";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any action other than boot is treated as a reminder alarm.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			SetNextNotification(context);
		else {

			// Вытаскиваем ID покупки
			Bundle extras = intent.getExtras();
			// A missing extra gives 0.
			long CurIDPurchase = extras.getLong("id_purchase");

			// Выводим сообщение
			SQLiteDatabase CurDB = new DBHelper(context)
					.getWritableDatabase();
			// Информация о покупке
			Cursor dbTmp = CurDB
					.rawQuery("SELECT p.purchase_name,p.comments,p.date_create,count(*),sum(pd.price*pd.quantity) "
							+ "FROM purchase p, purchase_detal pd "
							+ "WHERE p._id=pd.id_purchase AND pd.is_buy=0 AND p._id="
							+ CurIDPurchase
							+ " GROUP BY p._id,p.purchase_name,p.date_create,p.comments",
							null);

			String notification_title = context.getResources().getString(
					R.string.app_name);
			String notification_comment = "Click for open...";
			// The join keeps only lines with is_buy=0. If everything is bought there is no row,
			// and the app name and default comment are used instead.
			if (dbTmp.moveToFirst()) {
				// With name "Milk" and a comment of only spaces, the trimmed comment is empty,
				// giving "Milk, [date_create]"; with comment "weekly", the result is "Milk,
				// weekly, [date_create]".
				notification_title = dbTmp.getString(0)
						+ (dbTmp.getString(1).trim().equals("") ? ""
								: ", " + dbTmp.getString(1).trim())
						+ ", [" + dbTmp.getString(2) + "]";
				// Fills the template with the count of unbought lines and the formatted sum of
				// price times quantity.
				notification_comment = String
						.format(context.getResources().getString(
								R.string.txt_notification_comment), dbTmp
								.getString(3), Utils.GetMoneyStr(context,
								dbTmp.getFloat(4)));
			}

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(
					R.drawable.notification_icon, notification_title,
					System.currentTimeMillis());
			Intent intentTL = new Intent(context,
					com.dordetro.lazyshopper.PurchaseDetal.class);
			intentTL.setAction("android.intent.action.MAIN");
			intentTL.addCategory("android.intent.category.LAUNCHER");
			intentTL.putExtra("id_purchase", CurIDPurchase);
			intentTL.putExtra("is_active", 1);

			SharedPreferences setting = PreferenceManager
					.getDefaultSharedPreferences(context);

			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
			// tap opens this purchase's id.
			notification.setLatestEventInfo(context, notification_title,
					notification_comment, PendingIntent.getActivity(context, 0,
							intentTL, PendingIntent.FLAG_CANCEL_CURRENT));

			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			// Auto-cancel is on unless the user turned the setting off.
			if (setting.getBoolean("set_clearnotification", true))
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// The fixed id 1 means each new reminder replaces the previous notification.
			nm.notify(1, notification);

			// Обнуляем notification для покупки
			CurDB.execSQL("UPDATE purchase SET notification=0 WHERE _id="
					+ CurIDPurchase);

			// Устанавливаем новое значение notification
			SetNextNotification(context);

			// Closed only after SetNextNotification, which opens its own DBHelper connection.
			dbTmp.close();
			CurDB.close();

		}
		
		Utils.UpdateWidgets(context);
	}

	/**
	 * The notification column holds a wall-clock trigger time, and 0 means no reminder. The query
	 * picks the smallest positive time, which is the earliest reminder.
	 */
	public static void SetNextNotification(Context ctx) {
		SQLiteDatabase CurDB = new DBHelper(ctx).getWritableDatabase();

		Cursor dbTmp = CurDB
				.rawQuery(
						"SELECT _id, notification from purchase WHERE notification>0 ORDER BY notification LIMIT 1",
						null);

		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, AlarmReceiver.class);
		i.setAction(ACTION_ALARM_UPDATE);
		if (dbTmp.moveToFirst()) {
			i.putExtra("id_purchase", dbTmp.getLong(0));
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			// Cancelling first drops any earlier alarm built with the same action and request
			// code.
			am.cancel(pendingIntent);
			am.set(AlarmManager.RTC_WAKEUP, dbTmp.getLong(1), pendingIntent);

		} else {
			// No reminders remain, so the matching pending alarm is only cancelled.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(pendingIntent);
		}

		dbTmp.close();
		CurDB.close();

	}
}
