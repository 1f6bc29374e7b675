/*
 * Posts a system notification, with vibration and sound, reporting that a shooting task has
 * finished whenever this receiver gets a broadcast.
 */
package com.minotro.magicaca.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.minotro.magicaca.R;

public class ENotifyReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The intent is not read, and the fixed id 1 makes each notification replace the last.
		Notification n = new NotificationCompat.Builder(context)
								.setSmallIcon(R.drawable.logo)
								.setContentTitle("茄子快门")
								.setContentText("拍摄任务执行完毕")
								.setTicker("茄子快门:拍摄任务执行完毕")
								.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND)
								.build();
		
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1,n);
	}
}
