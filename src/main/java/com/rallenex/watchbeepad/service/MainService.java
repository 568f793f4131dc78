/*
 * Schedules daily repeating wall-clock alarms on the hour and at half past, following the user's
 * preferences, and then releases the wake lock of the receiver that started it. Each handled
 * intent reloads the default shared preferences into prefs. setAlarms then deals with the hourly
 * set and then the half-hour set: each set is cancelled by request code and, if enabled, rebuilt
 * for every hour outside the optional quiet range from AfterHour to UntilHour. Hourly alarms fire
 * AlarmReceiverHour with the hour as request code, and half-hour alarms fire AlarmReceiverHalf
 * with the hour plus 25. The first trigger is today's slot, or tomorrow's if that has passed.
 */
package com.rallenex.watchbeepad.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallenex.watchbeepad.receiver.AlarmReceiver;
import com.rallenex.watchbeepad.receiver.AlarmReceiverHalf;
import com.rallenex.watchbeepad.receiver.AlarmReceiverHour;

import java.util.Calendar;

/**
 * <code>MainService</code> class.
 * 
 */
public class MainService extends IntentService {

	/**
	 * 86,400,000 ms, the repeat interval given to every setRepeating call, which fits in an int.
	 */
	private final static int MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Assigned at the start of each onHandleIntent, and every set method reads it, so they must
	 * run only after that assignment.
	 */
	private SharedPreferences prefs;

	/**
	 * Constructor.
	 */
	public MainService() {
		// The string names the IntentService worker thread, which handles queued intents one at a
		// time.
		super("MainService is up!");
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	public void onHandleIntent(final Intent intent) {
		// Reloaded for each intent, so a change to EnableBeep, EnableHalf, DontBeep, AfterHour or
		// UntilHour takes effect on the next run.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The wakeful intent is released at the end of setAlarms, so the wake lock lasts until all
		// alarms are scheduled.
		setAlarms(intent);
	}

	/**
	 * Method to initialize alarms settings.
	 * 
	 * @param intent
	 *            <code>Intent</code>
	 */
	private void setAlarms(final Intent intent) {
		// Cancelling before setting matters, because the set methods re-register only hours
		// outside the quiet range. Without it, an hour that has moved into the quiet range would
		// keep its old alarm. A missing preference counts as enabled.
		if (prefs.getBoolean("EnableBeep", true)) {
			cancelHourlyAlarms();
			setHourlyAlarms();
		} else {
			cancelHourlyAlarms();
		}

		if (prefs.getBoolean("EnableHalf", true)) {
			cancelHalflyAlarms();
			setHalflyAlarms();
		} else {
			cancelHalflyAlarms();
		}
		
		// Pairs with startWakefulService in AlarmReceiver and runs after every cancel and set call
		// above.
		AlarmReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Method used to remove already set half-hour alarms.
	 */
	private void cancelHalflyAlarms() {
		// Codes 25 to 49 cover the codes 25 to 48 that setHalflyAlarms uses. getBroadcast with the
		// same receiver and code returns the matching PendingIntent, and cancel() invalidates it.
		for (int i = 25; i < 50; i++) {
			Intent halflyIntent = new Intent(this, AlarmReceiverHalf.class);
			PendingIntent halflyPendingIntent = PendingIntent.getBroadcast(this, i, halflyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			halflyPendingIntent.cancel();
		}
	}

	/**
	 * Method used to remove already set hourly alarms.
	 */
	private void cancelHourlyAlarms() {
		// Codes 0 to 24 cover the codes 0 to 23 that setHourlyAlarms uses, one per hour.
		for (int i = 0; i < 25; i++) {
			Intent hourlyIntent = new Intent(this, AlarmReceiverHour.class);
			PendingIntent hourlyPendingIntent = PendingIntent.getBroadcast(this, i, hourlyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			hourlyPendingIntent.cancel();
		}
	}

	/**
	 * Method used to set alarm for half past each hour of the day.
	 */
	private void setHalflyAlarms() {
		
		
		// DontBeep defaults to true, so the quiet range applies unless it is turned off. When
		// AfterHour and UntilHour are missing, they become 22 and 9.
		if (prefs.getBoolean("DontBeep", true)) {
			int afterHour = prefs.getInt("AfterHour", 22);
			int untilHour = prefs.getInt("UntilHour", 9);
			
			// The quiet range does not cross midnight. For example, with AfterHour 2 and UntilHour
			// 5, half-hour alarms are set for 0, 1 and 6 to 23. Equal hours skip only that hour.
			if (untilHour >= afterHour) {
				// j is always i + 25, so hour 0 uses code 25 and hour 23 uses 48, inside the range
				// that cancelHalflyAlarms clears.
				for (int i = 0, j = 25; i < 24; i++, j++) {
					if (i < afterHour || i > untilHour) {
						Calendar current = Calendar.getInstance();
						Calendar calendar = Calendar.getInstance();
						// The date fields come from current, so calendar is today at i:30:00 and
						// only the time of day differs.
						calendar.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));
						calendar.set(Calendar.HOUR_OF_DAY, i);
						calendar.set(Calendar.MINUTE, 30);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
						calendar.set(Calendar.MONTH, current.get(Calendar.MONTH));

						Intent halflyIntent = new Intent(this, AlarmReceiverHalf.class);
						// With the same receiver and code, FLAG_UPDATE_CURRENT reuses the
						// PendingIntent, so setRepeating replaces that slot's alarm instead of
						// adding a second one.
						PendingIntent halflyPendingIntent = PendingIntent.getBroadcast(this, j, halflyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						// RTC_WAKEUP triggers at wall-clock time and wakes the device if it is
						// asleep.
						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

						// Example: at 14:45, hour 14 gives 14:30 today, which has passed, so the
						// first trigger moves to 14:30 tomorrow. Hour 15 keeps 15:30 today.
						if (calendar.before(current)) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, halflyPendingIntent);
						} else {
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, halflyPendingIntent);
						}
					}
				}
			} else {
				// The quiet range wraps past midnight. With the defaults 22 and 9, alarms are set
				// only for hours 10 to 21.
				for (int i = 0, j = 25; i < 24; i++, j++) {
					// Both boundary hours are excluded, so with the defaults 9 and 22 no half-hour
					// alarm is set at 9:30 or 22:30.
					if (i > untilHour && i < afterHour) {
						Calendar current = Calendar.getInstance();
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));
						calendar.set(Calendar.HOUR_OF_DAY, i);
						calendar.set(Calendar.MINUTE, 30);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
						calendar.set(Calendar.MONTH, current.get(Calendar.MONTH));

						Intent halflyIntent = new Intent(this, AlarmReceiverHalf.class);
						PendingIntent halflyPendingIntent = PendingIntent.getBroadcast(this, j, halflyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

						if (calendar.before(current)) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, halflyPendingIntent);
						} else {
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, halflyPendingIntent);
						}
					}
				}
			}
		} else {
			// With DontBeep off, every hour from 0 to 23 gets a half-past alarm, 24 in all.
			for (int i = 0, j = 25; i < 24; i++, j++) {
				Calendar current = Calendar.getInstance();
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));
				calendar.set(Calendar.HOUR_OF_DAY, i);
				calendar.set(Calendar.MINUTE, 30);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
				calendar.set(Calendar.MONTH, current.get(Calendar.MONTH));

				Intent halflyIntent = new Intent(this, AlarmReceiverHalf.class);
				PendingIntent halflyPendingIntent = PendingIntent.getBroadcast(this, j, halflyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				if (calendar.before(current)) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
							MILLISECONDS_IN_DAY, halflyPendingIntent);
				} else {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
							MILLISECONDS_IN_DAY, halflyPendingIntent);
				}
			}
		}
	}

	/**
	 * Method used to set alarm for each hour of the day.
	 */
	private void setHourlyAlarms() {
		// Works like setHalflyAlarms, but at minute 0 and with the hour itself as request code.
		if (prefs.getBoolean("DontBeep", true)) {
			int afterHour = prefs.getInt("AfterHour", 22);
			int untilHour = prefs.getInt("UntilHour", 9);
			if (untilHour >= afterHour) {
				for (int i = 0; i < 24; i++) {
					// Example: with AfterHour 1 and UntilHour 4, hours 1 to 4 are silent and
					// alarms go off at 0:00 and from 5:00 to 23:00.
					if (i < afterHour || i > untilHour) {
						Calendar current = Calendar.getInstance();
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));
						calendar.set(Calendar.HOUR_OF_DAY, i);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
						calendar.set(Calendar.MONTH, current.get(Calendar.MONTH));

						Intent hourlyIntent = new Intent(this, AlarmReceiverHour.class);
						// Request code i equals the hour, 0 to 23, which is what
						// cancelHourlyAlarms later looks up.
						PendingIntent hourlyPendingIntent = PendingIntent.getBroadcast(this, i, hourlyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

						// Example: at 08:20, hour 8 gives 08:00 today, which has passed, so the
						// first alarm is 08:00 tomorrow. Hour 9 stays at 09:00 today.
						if (calendar.before(current)) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, hourlyPendingIntent);
						} else {
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, hourlyPendingIntent);
						}
					}
				}
			} else {
				for (int i = 0; i < 24; i++) {
					// The quiet range wraps past midnight. For example, AfterHour 23 and UntilHour
					// 6 leave alarms only at 7:00 to 22:00.
					if (i > untilHour && i < afterHour) {
						Calendar current = Calendar.getInstance();
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));
						calendar.set(Calendar.HOUR_OF_DAY, i);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
						calendar.set(Calendar.MONTH, current.get(Calendar.MONTH));

						Intent hourlyIntent = new Intent(this, AlarmReceiverHour.class);
						PendingIntent hourlyPendingIntent = PendingIntent.getBroadcast(this, i, hourlyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

						if (calendar.before(current)) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, hourlyPendingIntent);
						} else {
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
									MILLISECONDS_IN_DAY, hourlyPendingIntent);
						}
					}
				}
			}
		} else {
			// Quiet hours are off, so all 24 hours get an hourly alarm.
			for (int i = 0; i < 24; i++) {
				Calendar current = Calendar.getInstance();
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));
				calendar.set(Calendar.HOUR_OF_DAY, i);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
				calendar.set(Calendar.MONTH, current.get(Calendar.MONTH));

				Intent hourlyIntent = new Intent(this, AlarmReceiverHour.class);
				PendingIntent hourlyPendingIntent = PendingIntent.getBroadcast(this, i, hourlyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				// The same past-slot rule applies: a passed hour starts tomorrow, and then repeats
				// every MILLISECONDS_IN_DAY.
				if (calendar.before(current)) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
							MILLISECONDS_IN_DAY, hourlyPendingIntent);
				} else {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
							MILLISECONDS_IN_DAY, hourlyPendingIntent);
				}
			}
		}
	}

}
