package com.rallenex.watchbeepad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * <code>AlarmReceiverHour</code> class: the beep on the hour.
 * 
 */
public class AlarmReceiverHour extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		beep(context, "defSound1", "BeepSound", ToneGenerator.TONE_PROP_BEEP2);
	}

	/**
	 * Plays the default tone while the default-sound box is checked, else the picked ringtone;
	 * "nothing" (silent was picked) and a sound never picked play nothing.
	 */
	protected void beep(Context context, String defKey, String soundKey, int tone) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the tone plays until the box is first stored unchecked.
		if (prefs.getBoolean(defKey, true)) {
			// STREAM_ALARM: the beep follows the alarm volume, not the ringer's.
			new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(tone);
		} else {
			String sound = prefs.getString(soundKey, "nothing");
			if (!sound.equals("nothing")) {
				Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(sound));
				// A URI the phone can no longer open can give null; then nothing plays.
				if (ringtone != null) {
					ringtone.play();
				}
			}
		}
	}
}
