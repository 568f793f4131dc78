/*
 * Relays any broadcast to MainService and starts it under a wake lock, so the device stays awake
 * while the service schedules alarms.
 */
package com.rallenex.watchbeepad.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.rallenex.watchbeepad.service.MainService;

/**
 * <code>AlarmReceiver</code> class.
 * 
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {
	/**
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 *      android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AlarmReceiver", "Going to run Main Service");
		Intent newIntent = new Intent(context, MainService.class);
		// The wake lock taken here lasts until MainService calls
		// AlarmReceiver.completeWakefulIntent with this same intent.
		startWakefulService(context, newIntent);
	}
}
