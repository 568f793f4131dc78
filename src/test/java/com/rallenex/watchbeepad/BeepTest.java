/*
 * Robolectric tests of what the hour and half-hour receivers play and of rebuilding the alarms
 * after boot. Each test opens MainActivity so the alarms get scheduled, then fires one of them
 * through the shadow AlarmManager. The tests check ShadowToneGenerator for default tones, and
 * check MediaPlayers recorded by a create listener for ringtones.
 */
package com.rallenex.watchbeepad;

import static com.rallenex.watchbeepad.TestSupport.alarms;
import static com.rallenex.watchbeepad.TestSupport.liveAlarms;
import static com.rallenex.watchbeepad.TestSupport.outsideQuietHours;
import static com.rallenex.watchbeepad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.rallenex.watchbeepad.service.MainService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BeepTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** Fires the first alarm that the settings screen scheduled for the receiver. */
	private void fire(String receiver) {
		// Fires the first live alarm for the receiver, then idles the main looper so the broadcast
		// reaches the receiver before any assertion runs.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(liveAlarms(receiver).get(0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A ringtone that the phone has, with its ringer not muted. */
	private Uri ringtone(int id) {
		// Registering media info makes ShadowMediaPlayer accept this URI as playable; any other
		// URI has no info registered.
		Uri uri = Uri.parse("content://media/internal/audio/media/" + id);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Records every MediaPlayer created from now on, so playing() can see the player the
		// Ringtone makes.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		return uri;
	}

	/**
	 * True if any recorded player is playing.
	 */
	private boolean playing() {
		for (MediaPlayer player : players) {
			if (player.isPlaying()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theHourlyAlarmPlaysTheDefaultBeep() {
		// setup() alone schedules the alarms that fire() needs.
		Robolectric.buildActivity(MainActivity.class).setup();
		fire("AlarmReceiverHour");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// The hour receiver plays TONE_PROP_BEEP2 while defSound1 is unset, because it defaults to
		// true.
		assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(0).type());
	}

	@Test
	public void theHourlyAlarmPlaysThePickedRingtoneOrNothing() {
		// With the default box off, the stored URI is played instead of a tone.
		prefs.edit().putBoolean("defSound1", false).putString("BeepSound", ringtone(7).toString()).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		fire("AlarmReceiverHour");
		assertTrue(playing());

		// Clearing the list makes the checks below see only players created by the next two
		// alarms.
		players.clear();
		prefs.edit().putString("BeepSound", "nothing").commit();
		fire("AlarmReceiverHour");
		// a ringtone that has gone from the phone
		prefs.edit().putString("BeepSound", "content://media/internal/audio/media/8").commit();
		// URI 8 was never registered, so nothing can play it; the test expects silence and no tone
		// as fallback.
		fire("AlarmReceiverHour");
		assertFalse(playing());
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void theHalfHourAlarmReadsItsOwnSettings() {
		// Hour settings that would stay silent must not affect the half-hour alarm.
		prefs.edit().putBoolean("defSound1", false).putString("BeepSound", "nothing").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		fire("AlarmReceiverHalf");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// defSound2 is unset and defaults to true, so the half-hour alarm plays TONE_PROP_BEEP.
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

		prefs.edit().putBoolean("defSound2", false).putString("HalfSound", ringtone(9).toString()).commit();
		fire("AlarmReceiverHalf");
		assertTrue(playing());
		// Still one tone: once defSound2 is off, the ringtone plays instead of a second beep.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void bootRebuildsTheAlarmsAndReleasesTheWakeLock() throws Exception {
		prefs.edit().putInt("AfterHour", 2).putInt("UntilHour", 5).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot broadcast is expected to start MainService while holding a wake lock.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
		// The scheduling runs off the test thread; waitFor returns after about ten seconds even if
		// the lock is still held, so the next assertion is what fails.
		waitFor(() -> !wakeLock.isHeld());
		assertFalse(wakeLock.isHeld());
		// Quiet hours 2 through 5 leave hour codes 0, 1 and 6..23; half-hour codes are the same
		// hours plus 25.
		assertEquals(outsideQuietHours(0, 2, 5), alarms("AlarmReceiverHour", 0));
		assertEquals(outsideQuietHours(25, 2, 5), alarms("AlarmReceiverHalf", 30));

		// equal hours skip only that hour
		prefs.edit().putInt("AfterHour", 5).commit();
		// Calling onHandleIntent directly reruns the scheduling on the test thread with the new
		// AfterHour.
		service.onHandleIntent(new Intent());
		assertEquals(outsideQuietHours(0, 5, 5), alarms("AlarmReceiverHour", 0));
		assertEquals(outsideQuietHours(25, 5, 5), alarms("AlarmReceiverHalf", 30));
	}
}
