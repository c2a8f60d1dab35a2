/*
 * Schedules local notifications with AlarmManager and posts them when the alarm's broadcast comes
 * back to this receiver. alarmNotify parses a JSON description, copies its strings into extras of
 * an explicit intent aimed at this class, and sets a one-shot or repeating RTC_WAKEUP alarm.
 * onReceive later reads those extras and builds a notification that opens the app's launch
 * activity. The numeric id ties the methods together: it is the PendingIntent request code, so
 * cancelNotify can find the alarm, and it is also the notification id.
 */
package com.zentalia.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxAlarmManager extends BroadcastReceiver {
	private static final String TAG = "Rios";
	private static final String CHANNEL_ID = "alarm";

	/**
	 * Intent matching ignores extras, so alarms with the same id share one PendingIntent;
	 * FLAG_UPDATE_CURRENT swaps in the newer extras and AlarmManager replaces the earlier alarm.
	 */
	private static PendingIntent alarmIntent(Context context, int id, Intent intent) {
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void alarmNotify(Context context, String json) {
		try {
			JSONObject j = new JSONObject(json);
			// The id arrives as a string, e.g. "7" gives 7; a non-numeric id throws
			// NumberFormatException, which the JSONException handler does not catch.
			int id = Integer.valueOf(j.getString("id"));
			Intent intent = new Intent(context, Cocos2dxAlarmManager.class);
			intent.putExtra("id", id);
			intent.putExtra("ticker", j.getString("ticker"));
			intent.putExtra("title", j.getString("title"));
			intent.putExtra("text", j.getString("text"));
			intent.putExtra("packageName", j.getString("packageName"));
			// triggerOffset is milliseconds from now: an offset of 60000 at a clock of 1000000
			// fires at 1060000.
			long triggerAt = System.currentTimeMillis() + j.getLong("triggerOffset");
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// optString gives "" for a missing tag, so anything but "once" takes the repeating
			// branch, which then requires intervalAtMillis.
			if ("once".equals(j.optString("tag"))) {
				am.set(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent(context, id, intent));
			} else {
				am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, j.getLong("intervalAtMillis"),
						alarmIntent(context, id, intent));
			}
			Log.d(TAG, "alarmNotify id[" + id + "] at[" + triggerAt + "]");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void cancelNotify(Context context, int id) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A bare intent is enough because cancel matches on component and request code, not on
		// extras.
		am.cancel(alarmIntent(context, id, new Intent(context, Cocos2dxAlarmManager.class)));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Falls back to 0 if the extra is absent.
		int id = intent.getIntExtra("id", 0);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("packageName"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		// Notification channels exist from API 26; older devices keep the channel-less builder
		// made above.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(
					context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		// Using id as the request code keeps the content intents of different notifications apart.
		Notification notification = builder
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setTicker(intent.getStringExtra("ticker"))
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("text"))
				.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build();
		// Each time an alarm with the same id fires, its notification replaces the one already
		// shown.
		nm.notify(id, notification);
	}
}
