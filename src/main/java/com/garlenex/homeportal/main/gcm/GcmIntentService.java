package com.garlenex.homeportal.main.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;

/**
 * Handles one push message: remembers the device it is about and shows a notification that opens
 * MainPagerActivity with the message's category, cid_type, area and device_name.
 */
public class GcmIntentService extends IntentService {
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The device of the last push, matched by CamMainFragment against its cameras.
	 */
	public static class PushDevice {
		public static String area = "";
		public static String zone = "";
	}

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (extras == null || extras.isEmpty())
			return;

		PushDevice.area = extras.getString("area", "");
		PushDevice.zone = extras.getString("zone", "");
		sendNotification(extras);
	}

	private void sendNotification(Bundle extras) {
		Intent open = new Intent(this, MainPagerActivity.class);
		// MainPagerActivity is singleTop, so a running one gets these in onNewIntent.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		open.putExtra("category", extras.getString("category"));
		open.putExtra("cid_type", extras.getString("cid_type"));
		open.putExtra("area", extras.getString("area"));
		open.putExtra("device_name", extras.getString("device_name"));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

		String message = extras.getString("message", "");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
