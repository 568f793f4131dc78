package com.rallenex.watchbeepad.receiver;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;

/**
 * <code>AlarmReceiverHalf</code> class: the beep on the half hour, with its own settings.
 * 
 */
public class AlarmReceiverHalf extends AlarmReceiverHour {

	/**
	 * Reads defSound2 and HalfSound, not the hour's keys, and beeps with another tone.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		beep(context, "defSound2", "HalfSound", ToneGenerator.TONE_PROP_BEEP);
	}
}
