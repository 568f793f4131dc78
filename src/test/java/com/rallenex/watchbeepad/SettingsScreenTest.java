/*
 * Robolectric tests of MainActivity as a settings screen. They check the defaults stored on a
 * fresh install, that controls show and store their preference keys, that the hour and half-hour
 * alarms are scheduled from those settings, and that ringtone picks are stored. Alarms are checked
 * by request code through TestSupport: hour alarms use code = hour at minute 0, and half-hour
 * alarms use code = 25 + hour at minute 30.
 */
package com.rallenex.watchbeepad;

import static com.rallenex.watchbeepad.TestSupport.alarms;
import static com.rallenex.watchbeepad.TestSupport.outsideQuietHours;
import static com.rallenex.watchbeepad.TestSupport.range;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * setup() runs the activity through create, start and resume.
	 */
	private ActivityController<MainActivity> open() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void freshInstallOpensWithTheDefaultsStoredAndShown() {
		MainActivity activity = open().get();

		assertNotNull(activity.findViewById(R.id.adView));
		// A fresh install writes its defaults to the preferences, not just to the controls.
		assertTrue(prefs.getBoolean("EnableBeep", false) && prefs.getBoolean("EnableHalf", false));
		assertTrue(prefs.getBoolean("defSound1", false) && prefs.getBoolean("defSound2", false));
		assertTrue(prefs.getBoolean("DontBeep", false));
		assertEquals(22, prefs.getInt("AfterHour", -1));
		assertEquals(9, prefs.getInt("UntilHour", -1));
		for (int id : new int[] { R.id.chkEnableBeep, R.id.chkHalf, R.id.chkDef1, R.id.chkDef2, R.id.chkDontBeep }) {
			assertTrue(checked(activity, id));
		}
		// Spinner positions equal hours, so position 22 means 22:00.
		assertEquals(22, ((Spinner) activity.findViewById(R.id.spnAfter)).getSelectedItemPosition());
		assertEquals(9, ((Spinner) activity.findViewById(R.id.spnUntil)).getSelectedItemPosition());
		// The choose buttons stay disabled while their default-sound boxes are checked.
		assertFalse(activity.findViewById(R.id.btnChooseBeep).isEnabled());
		assertFalse(activity.findViewById(R.id.btnHalf).isEnabled());
	}

	@Test
	public void controlsShowStoredValues() {
		// Keys not written here, such as EnableHalf and defSound1, are expected to show checked.
		prefs.edit().putBoolean("EnableBeep", false).putBoolean("defSound2", false).putBoolean("DontBeep", false)
				.putInt("AfterHour", 1).putInt("UntilHour", 6).commit();
		MainActivity activity = open().get();

		assertFalse(checked(activity, R.id.chkEnableBeep));
		assertTrue(checked(activity, R.id.chkHalf));
		assertTrue(checked(activity, R.id.chkDef1));
		assertFalse(checked(activity, R.id.chkDef2));
		assertFalse(checked(activity, R.id.chkDontBeep));
		assertFalse(activity.findViewById(R.id.btnChooseBeep).isEnabled());
		assertTrue(activity.findViewById(R.id.btnHalf).isEnabled());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.spnAfter)).getSelectedItemPosition());
		assertEquals(6, ((Spinner) activity.findViewById(R.id.spnUntil)).getSelectedItemPosition());
	}

	@Test
	public void eachControlStoresItsKey() {
		MainActivity activity = open().get();

		activity.findViewById(R.id.chkEnableBeep).performClick();
		activity.findViewById(R.id.chkHalf).performClick();
		activity.findViewById(R.id.chkDontBeep).performClick();
		activity.findViewById(R.id.chkDef1).performClick();
		((Spinner) activity.findViewById(R.id.spnAfter)).setSelection(3);
		((Spinner) activity.findViewById(R.id.spnUntil)).setSelection(7);
		// Spinner selection is reported through a posted message, so the looper must run before
		// the stored hours change.
		ShadowLooper.idleMainLooper();

		assertFalse(prefs.getBoolean("EnableBeep", true));
		assertFalse(prefs.getBoolean("EnableHalf", true));
		assertFalse(prefs.getBoolean("DontBeep", true));
		assertFalse(prefs.getBoolean("defSound1", true));
		assertTrue(activity.findViewById(R.id.btnChooseBeep).isEnabled());
		assertEquals(3, prefs.getInt("AfterHour", -1));
		assertEquals(7, prefs.getInt("UntilHour", -1));

		activity.findViewById(R.id.chkDef2).performClick();
		// The checkbox stores its key during the click itself, with no idling needed.
		assertFalse(prefs.getBoolean("defSound2", true));
		assertTrue(activity.findViewById(R.id.btnHalf).isEnabled());
		activity.findViewById(R.id.chkDef2).performClick();
		assertTrue(prefs.getBoolean("defSound2", false));
		assertFalse(activity.findViewById(R.id.btnHalf).isEnabled());
	}

	@Test
	public void leavingTheScreenSchedulesTheAlarmsByTheRules() {
		ActivityController<MainActivity> controller = open();
		// default quiet hours 22 through 9 cross midnight
		assertEquals(range(10, 21), alarms("AlarmReceiverHour", 0));
		// range(10, 21) is used because outsideQuietHours cannot express quiet hours that cross
		// midnight. With after 22 above until 9, its removal range would be empty.
		assertEquals(range(35, 46), alarms("AlarmReceiverHalf", 30));

		MainActivity activity = controller.get();
		((Spinner) activity.findViewById(R.id.spnAfter)).setSelection(2);
		((Spinner) activity.findViewById(R.id.spnUntil)).setSelection(5);
		ShadowLooper.idleMainLooper();
		// Stopping the screen is what reschedules the alarms from the new settings.
		controller.pause().stop();
		// After 2 and until 5 gives codes 0..23 minus 2..5, which is 20 hour alarms.
		assertEquals(outsideQuietHours(0, 2, 5), alarms("AlarmReceiverHour", 0));
		assertEquals(outsideQuietHours(25, 2, 5), alarms("AlarmReceiverHalf", 30));

		// equal hours skip only that hour
		controller.restart();
		((Spinner) activity.findViewById(R.id.spnAfter)).setSelection(5);
		ShadowLooper.idleMainLooper();
		controller.stop();
		// After and until both 5 remove only code 5, leaving 23 hour alarms.
		assertEquals(outsideQuietHours(0, 5, 5), alarms("AlarmReceiverHour", 0));
		assertEquals(outsideQuietHours(25, 5, 5), alarms("AlarmReceiverHalf", 30));

		controller.restart();
		// Turning DontBeep off ignores quiet hours, and turning EnableHalf off leaves no half-hour
		// alarms.
		activity.findViewById(R.id.chkDontBeep).performClick();
		activity.findViewById(R.id.chkHalf).performClick();
		controller.stop();
		// All 24 hour codes are scheduled, and the half-hour alarms scheduled earlier are expected
		// to be cancelled.
		assertEquals(range(0, 23), alarms("AlarmReceiverHour", 0));
		assertTrue(alarms("AlarmReceiverHalf", 30).isEmpty());

		controller.restart();
		activity.findViewById(R.id.chkEnableBeep).performClick();
		activity.findViewById(R.id.chkHalf).performClick();
		controller.stop();
		assertTrue(alarms("AlarmReceiverHour", 0).isEmpty());
		// Hourly beeps off and half-hour beeps back on, with quiet hours still ignored, give
		// half-hour codes 25 through 48.
		assertEquals(range(25, 48), alarms("AlarmReceiverHalf", 30));
	}

	@Test
	public void aPickedRingtoneIsStoredAndSilentAsNothing() {
		MainActivity activity = open().get();
		ShadowActivity screen = shadowOf(activity);

		// Unchecking the default box enables the choose button, which opens the ringtone picker.
		activity.findViewById(R.id.chkDef1).performClick();
		activity.findViewById(R.id.btnChooseBeep).performClick();
		Intent picker = screen.getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/7");
		screen.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		ShadowLooper.idleMainLooper();
		// The picked URI is stored under BeepSound as its string.
		assertEquals(picked.toString(), prefs.getString("BeepSound", null));

		// a purchase result is no ringtone pick
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"watch_beep_ads_removal\"}"));
		ShadowLooper.idleMainLooper();
		// A purchase result on request code 1001 must not be taken as a ringtone pick, so
		// BeepSound keeps its value.
		assertEquals(picked.toString(), prefs.getString("BeepSound", null));

		activity.findViewById(R.id.chkDef2).performClick();
		activity.findViewById(R.id.btnHalf).performClick();
		picker = screen.getNextStartedActivityForResult().intent;
		// A result with no picked URI, meaning silent was picked, is stored as "nothing".
		screen.receiveResult(picker, Activity.RESULT_OK, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals("nothing", prefs.getString("HalfSound", null));
		// A pick for the half-hour sound leaves the hour's sound unchanged.
		assertEquals(picked.toString(), prefs.getString("BeepSound", null));
	}
}
