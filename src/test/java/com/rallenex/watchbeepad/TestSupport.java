package com.rallenex.watchbeepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What the tests and the launcher share: the scheduled alarms, and waiting for the app's
 * background threads.
 */
public class TestSupport {

	/**
	 * The live alarms for the receiver. On a phone a cancelled PendingIntent takes its alarm with
	 * it; Robolectric keeps it listed.
	 */
	public static List<ShadowAlarmManager.ScheduledAlarm> liveAlarms(String receiver) {
		List<ShadowAlarmManager.ScheduledAlarm> live = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Cancelled ones are skipped; Robolectric keeps them listed.
			if (!shadowOf(alarm.operation).isCanceled()
					&& shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName().endsWith(receiver)) {
				live.add(alarm);
			}
		}
		return live;
	}

	/** Request codes of the live alarms for the receiver, each checked to repeat daily at the minute. */
	public static TreeSet<Integer> alarms(String receiver, int minute) {
		TreeSet<Integer> codes = new TreeSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : liveAlarms(receiver)) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.getTriggerAtMs());
			// Minute in the default time zone, as Calendar.getInstance gives.
			assertEquals(minute, at.get(Calendar.MINUTE));
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			// A TreeSet: two live alarms with one request code count once.
			codes.add(shadowOf(alarm.operation).getRequestCode());
		}
		return codes;
	}

	/**
	 * Both ends included; from greater than to gives an empty set.
	 */
	public static TreeSet<Integer> range(int from, int to) {
		TreeSet<Integer> codes = new TreeSet<Integer>();
		for (int i = from; i <= to; i++) {
			codes.add(i);
		}
		return codes;
	}

	/** The request codes first + hour of the hours outside the quiet hours after through until. */
	public static TreeSet<Integer> outsideQuietHours(int first, int after, int until) {
		// Example: first 0, after 2, until 5 gives 0..23 without 2..5, 20 codes. With after
		// greater than until, as 22 and 9, nothing is removed, so midnight-crossing cases use
		// range directly.
		TreeSet<Integer> codes = range(first, first + 23);
		codes.removeAll(range(first + after, first + until));
		return codes;
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// 1000 rounds of 10 ms; on timeout it returns quietly and leaves failing to the caller's
		// asserts.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
