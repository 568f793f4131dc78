/*
 * Keeps beep settings in the default shared preferences and turns them into daily repeating
 * AlarmManager broadcasts. setAlarms runs on start, stop and destroy. It cancels and reschedules
 * on-the-hour alarms for AlarmReceiverHour (request codes 0 to 23) and half-past alarms for
 * AlarmReceiverHalf (codes 25 to 48), skipping a quiet range of hours when that option is on. A
 * ringtone chosen in the system picker returns through onActivityResult as a local "soundNot"
 * broadcast and is stored under the key chosen by the static isHalf flag. In-app billing sets
 * mIsPremium from an inventory query and saves it; the saved flag picks the layout at the next
 * onCreate.
 */
package com.rallenex.watchbeepad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallenex.watchbeepad.receiver.AlarmReceiverHalf;
import com.rallenex.watchbeepad.receiver.AlarmReceiverHour;
import com.rallenex.watchbeepad.util.IabHelper;
import com.rallenex.watchbeepad.util.IabResult;
import com.rallenex.watchbeepad.util.Inventory;
import com.rallenex.watchbeepad.util.Purchase;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	
	/**
	 * Loaded with an ad request by the inventory listener, and only when the user is not premium.
	 */
	private static AdView adView;
	/**
	 * Default shared preferences, assigned in onCreate; static so the static checkPreferences can
	 * use it, and read by every listener and alarm method.
	 */
	private static SharedPreferences prefs;
	/**
	 * Stores a picked sound URI; registered with LocalBroadcastManager for "soundNot" in onCreate
	 * and unregistered in onDestroy.
	 */
	private static BroadcastReceiver mUpdateUIReceiver;
	/**
	 * Set by the button that opened the ringtone picker and read later by mUpdateUIReceiver: false
	 * stores the pick under "BeepSound", true under "HalfSound".
	 */
	private static boolean isHalf;
	/**
	 * Repeat interval for every alarm: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
	 */
	private static final int MILLISECONDS_IN_DAY = 86400000;
	/**
	 * Request code of the purchase flow; onActivityResult uses it to tell purchase results apart
	 * from ringtone picks, which use request code 0.
	 */
	private static final int RC_REQUEST = 1001;
	private static final String SKU_PREMIUM = "watch_beep_ads_removal";
	/**
	 * Billing helper; set to null in onDestroy, and both billing listeners return early when it is
	 * null.
	 */
	private IabHelper mHelper;
	/**
	 * Loaded from the saved "isPremium" flag in onCreate and updated by the billing listeners,
	 * which also save it.
	 */
	boolean mIsPremium=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// checkPremium must run before setContentView, since the saved flag chooses between the
		// layout with an ad and the one without.
		super.onCreate(savedInstanceState);
		checkPremium();
		if (mIsPremium) { 
			setContentView(R.layout.activity_main_no_ad);
		}
		else {
			setContentView(R.layout.activity_main);
		}

		// Must be assigned before checkPreferences and the preference reads below, which all go
		// through this static field.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		mUpdateUIReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
				// A null "uri" extra means the picker returned no sound; the literal "nothing" is
				// stored in place of a URI.
				if (intent.getStringExtra("uri")!=null){
					if(!isHalf)
						prefs.edit().putString("BeepSound",intent.getStringExtra("uri")).commit();
					else
						prefs.edit().putString("HalfSound",intent.getStringExtra("uri")).commit();
				}
				else{
					if(!isHalf)
						prefs.edit().putString("BeepSound","nothing").commit();
					else
						prefs.edit().putString("HalfSound","nothing").commit();
				}		        }
	    };
	    
		LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateUIReceiver, new IntentFilter("soundNot"));
		
		String base64EncodedPublicKey = KeyBuilder.buildBase64Key();
		mHelper = new IabHelper(this, base64EncodedPublicKey);  
		try{
			// Setup runs asynchronously; any exception thrown while starting it is printed, and
			// the rest of onCreate continues.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) 
				{
					if (!result.isSuccess()) 
					{
						Log.d("watch","Problem setting up In-app Billing: " + result);
					}
					// mHelper becomes null in onDestroy, so a setup that finishes after the
					// activity is destroyed does not query inventory.
					if(mHelper != null) {
						Log.d("watch","Setup successful. Querying inventory.");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		final CheckBox chkEnableBeep = (CheckBox) findViewById(R.id.chkEnableBeep);
		final CheckBox chkHalf = (CheckBox) findViewById(R.id.chkHalf);
		
		final CheckBox chkDef1 = (CheckBox) findViewById(R.id.chkDef1);
		final CheckBox chkDef2 = (CheckBox) findViewById(R.id.chkDef2);
		
		final CheckBox chkDontBeep = (CheckBox) findViewById(R.id.chkDontBeep);
		
		final Button btnChooseBeep = (Button) findViewById(R.id.btnChooseBeep);
		final Button btnHalf = (Button) findViewById(R.id.btnHalf);
		
		final Spinner spnAfter = (Spinner) findViewById(R.id.spnAfter);
		final Spinner spnUntil = (Spinner) findViewById(R.id.spnUntil);
		
		// Writes defaults for missing keys first; the reads below pass the same defaults, so a
		// fresh install shows every box checked and the spinners at positions 22 and 9.
		checkPreferences();
		//checking checkBoxes
		chkEnableBeep.setChecked(prefs.getBoolean("EnableBeep", true));
		chkHalf.setChecked(prefs.getBoolean("EnableHalf", true));
		
		chkDef1.setChecked(prefs.getBoolean("defSound1", true));
		chkDef2.setChecked(prefs.getBoolean("defSound2", true));
		
		chkDontBeep.setChecked(prefs.getBoolean("DontBeep", true));
		//setting spinners to stored position
		spnAfter.setSelection(prefs.getInt("AfterHour", 22));
		spnUntil.setSelection(prefs.getInt("UntilHour", 9));
		
		// A checked default-sound box disables its picker button, matching what the listeners
		// below do on each change.
		if(chkDef1.isChecked()) {
			btnChooseBeep.setEnabled(false);
		}
		if(chkDef2.isChecked()) {
			btnHalf.setEnabled(false);
		}
		
		
		// Each listener commits its change at once, but the alarms read these values only in
		// setAlarms, so the schedule follows on the next start, stop or destroy.
		chkEnableBeep.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("EnableBeep", isChecked).commit();
			}
			
		});
		chkDef1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btnChooseBeep.setEnabled(false);
					prefs.edit().putBoolean("defSound1", isChecked).commit();
				}
				else {
					prefs.edit().putBoolean("defSound1", isChecked).commit();
					btnChooseBeep.setEnabled(true);
				
				}
			}
		});
		chkDef2.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btnHalf.setEnabled(false);
					prefs.edit().putBoolean("defSound2", isChecked).commit();
				}
				else {
					prefs.edit().putBoolean("defSound2", isChecked).commit();
					btnHalf.setEnabled(true);
				
				}
			}
		});
		
		chkHalf.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("EnableHalf", isChecked).commit();
			}
			
		});
		chkDontBeep.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("DontBeep", isChecked).commit();
			}
		});
		// Opens the system ringtone picker with the stored hourly sound preselected; isHalf=false
		// tells the receiver to store the result under "BeepSound".
		btnChooseBeep.setOnClickListener(new OnClickListener(){
			public void onClick(View v){

				Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);      
				ringtone.putExtra (RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE); 
				ringtone.putExtra (RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.choose_sound)); 
				ringtone.putExtra (RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs.getString("BeepSound","")));
				isHalf=false;
				// Request code 0, unlike RC_REQUEST, sends the result to the ringtone branch of
				// onActivityResult.
				startActivityForResult(ringtone, 0);
			}
		});
		// Works like the hourly button, but sets isHalf so the result is stored under "HalfSound".
		btnHalf.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);      
				ringtone.putExtra (RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE); 
				ringtone.putExtra (RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.choose_sound)); 
				ringtone.putExtra (RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs.getString("HalfSound","")));
				isHalf=true;
				startActivityForResult(ringtone, 0);
			}
		});
		// The selected position is stored as the hour that starts the quiet range; the next
		// setAlarms call reads it.
		spnAfter.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int hour, long id) {
				prefs.edit().putInt("AfterHour",hour).commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The position is stored as the last quiet hour; with until >= after the range lies inside
		// one day, otherwise it runs past midnight.
		spnUntil.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int hour, long id) {
				prefs.edit().putInt("UntilHour", hour).commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Writes a default only for a key that is absent, so a user's values are never overwritten;
	 * flags default to true, hours to 22 and 9, and minutes to 0.
	 */
	private static void checkPreferences() {
		if(!prefs.contains("EnableBeep"))
			prefs.edit().putBoolean("EnableBeep",true).commit();
		if(!prefs.contains("defSound1"))
			prefs.edit().putBoolean("defSound1",true).commit();
		if(!prefs.contains("EnableHalf"))
			prefs.edit().putBoolean("EnableHalf",true).commit();
		if(!prefs.contains("defSound2"))
			prefs.edit().putBoolean("defSound2", true).commit();
		if(!prefs.contains("DontBeep"))
			prefs.edit().putBoolean("DontBeep", true).commit();
		if(!prefs.contains("AfterHour"))
			prefs.edit().putInt("AfterHour", 22).commit();
		if(!prefs.contains("AfterMinute"))
			prefs.edit().putInt("AfterMinute", 0).commit();
		if(!prefs.contains("UntilHour"))
			prefs.edit().putInt("UntilHour", 9).commit();
		if(!prefs.contains("UntilMinute"))
			prefs.edit().putInt("UntilMinute", 0).commit();
	}
	
	@Override
	protected void onStart() {
		
		// Rescheduling on both start and stop makes the alarms match whatever was changed while
		// the activity was visible.
		setAlarms();
		super.onStart();
	}
	@Override
	protected void onStop() {
		setAlarms();
		super.onStop();
	}

	/**
	 * Each kind is cancelled before it is set because setting replaces only the request codes it
	 * uses; without the cancel, alarms for hours that have since moved into the quiet range would
	 * keep firing.
	 */
	private void setAlarms() {
		
		if (prefs.getBoolean("EnableBeep", true))
		{
			cancelHourlyAlarms();
			setHourlyAlarms();
		}
		else
			cancelHourlyAlarms();
			
		if (prefs.getBoolean("EnableHalf", true))
		{
			cancelHalflyAlarms();
			setHalflyAlarms();
		}
		else
			cancelHalflyAlarms();
	}
	/**
	 * Rebuilds a PendingIntent with the same receiver and request code as each scheduled half-past
	 * alarm and cancels it; codes 25 to 49 cover the 25 to 48 used when setting.
	 */
	private void cancelHalflyAlarms() {
		for (int requestCode = 25; requestCode < 50; requestCode++)
		{
			Intent intent = new Intent(this, AlarmReceiverHalf.class);
			PendingIntent sender = PendingIntent.getBroadcast(this, requestCode,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sender.cancel();
		}
	}
	/**
	 * Does the same as cancelHalflyAlarms for the hourly receiver; codes 0 to 24 cover the 0 to 23
	 * used when setting.
	 */
	private void cancelHourlyAlarms() {
		for (int requestCode = 0; requestCode < 25; requestCode++)
		{
			Intent intent = new Intent(this, AlarmReceiverHour.class);
			PendingIntent sender = PendingIntent.getBroadcast(this, requestCode,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sender.cancel();
		}
	}
	
	/**
	 * Schedules a daily alarm at minute 30 of each allowed hour for AlarmReceiverHalf; hour i
	 * always uses request code 25 + i, so it never collides with the hourly codes 0 to 23.
	 */
	private void setHalflyAlarms() {
		if (prefs.getBoolean("DontBeep", true))
		{
			// requestCode advances with i even for skipped hours, which keeps hour i on code 25 +
			// i.
			int requestCode = 25;
			int afterHour=prefs.getInt("AfterHour", 22);
			int untilHour=prefs.getInt("UntilHour", 9);
			
			// Quiet range that does not wrap, e.g. after 2, until 5: hours 2 to 5 are skipped.
			// When both hours are equal, only that hour is skipped.
			if(untilHour>=afterHour)
			{
				for (int i = 0; i < 24; i++, requestCode++)
				{
					// With after 2 and until 5, hours 0, 1 and 6 to 23 pass, giving 20 alarms.
					if(i<afterHour||i>untilHour)
					{
						// cal starts as the current time; the sets below replace hour, minute and
						// second, giving today at i:30:00.
						Calendar curr_cal = Calendar.getInstance();
						// get a Calendar object with current time
						Calendar cal = Calendar.getInstance();
		
						cal.set(Calendar.DAY_OF_YEAR, curr_cal.get(Calendar.DAY_OF_YEAR));
						cal.set(Calendar.HOUR_OF_DAY, i);
						cal.set(Calendar.MINUTE, 30);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.DAY_OF_MONTH, curr_cal.get(Calendar.DAY_OF_MONTH));
						cal.set(Calendar.MONTH, curr_cal.get(Calendar.MONTH));
		
						Intent intent = new Intent(this, AlarmReceiverHalf.class);
						// FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and setting an
						// alarm with a PendingIntent that matches an existing alarm replaces that
						// alarm instead of adding another.
						PendingIntent sender = PendingIntent.getBroadcast(this, requestCode,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
						// A time already past today moves to tomorrow: at 14:45, hour 14 first
						// fires tomorrow at 14:30, while hour 15 fires today at 15:30.
						if (cal.before(curr_cal))
						{
							cal.add(Calendar.DATE, 1);
							// RTC_WAKEUP takes wall-clock time and wakes the device; the alarm
							// then repeats every 24 hours.
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
						else
						{
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
					}
				}
			}
			else
			{
				// Quiet range that wraps past midnight, e.g. with the defaults after 22, until 9:
				// only hours 10 to 21 beep.
				for (int i = 0; i < 24; i++, requestCode++)
				{
					// Only hours strictly between until and after pass, so both boundary hours
					// stay quiet.
					if(i>untilHour && i<afterHour)
					{
						Calendar curr_cal = Calendar.getInstance();
						// get a Calendar object with current time
						Calendar cal = Calendar.getInstance();
		
						cal.set(Calendar.DAY_OF_YEAR, curr_cal.get(Calendar.DAY_OF_YEAR));
						cal.set(Calendar.HOUR_OF_DAY, i);
						cal.set(Calendar.MINUTE, 30);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.DAY_OF_MONTH, curr_cal.get(Calendar.DAY_OF_MONTH));
						cal.set(Calendar.MONTH, curr_cal.get(Calendar.MONTH));
		
						Intent intent = new Intent(this, AlarmReceiverHalf.class);
						PendingIntent sender = PendingIntent.getBroadcast(this, requestCode,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
						if (cal.before(curr_cal))
						{
							cal.add(Calendar.DATE, 1);
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
						else
						{
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
					}
				}
			}
		}
		else
		{
			// With the quiet range off, every hour gets a half-past alarm, using codes 25 to 48.
			int requestCode = 25;
			for (int i = 0; i < 24; i++)
			{
				Calendar curr_cal = Calendar.getInstance();
				// get a Calendar object with current time
				Calendar cal = Calendar.getInstance();

				cal.set(Calendar.DAY_OF_YEAR, curr_cal.get(Calendar.DAY_OF_YEAR));
				cal.set(Calendar.HOUR_OF_DAY, i);
				cal.set(Calendar.MINUTE, 30);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.DAY_OF_MONTH, curr_cal.get(Calendar.DAY_OF_MONTH));
				cal.set(Calendar.MONTH, curr_cal.get(Calendar.MONTH));

				Intent intent = new Intent(this, AlarmReceiverHalf.class);
				// The post-increment gives hour i the code 25 + i.
				PendingIntent sender = PendingIntent.getBroadcast(this, requestCode++,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

				if (cal.before(curr_cal))
				{
					cal.add(Calendar.DATE, 1);
					am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
				}
				else
				{
					am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
				}
			}
		}
	}
	/**
	 * Mirrors setHalflyAlarms at minute 0 for AlarmReceiverHour, with hour i using request code i.
	 */
	private void setHourlyAlarms() {
		
		if (prefs.getBoolean("DontBeep", true))
		{
			int afterHour=prefs.getInt("AfterHour", 22);
			int untilHour=prefs.getInt("UntilHour", 9);
			
			// Uses the same selection as the half-hour alarms; for example, after 1 and until 6
			// leave hours 0 and 7 to 23, which gives 18 alarms.
			if(untilHour>=afterHour)
			{
				for (int i = 0; i < 24; i++)
				{
					if(i<afterHour||i>untilHour)
					{
						Calendar curr_cal = Calendar.getInstance();
						// get a Calendar object with current time
						Calendar cal = Calendar.getInstance();
		
						cal.set(Calendar.DAY_OF_YEAR, curr_cal.get(Calendar.DAY_OF_YEAR));
						cal.set(Calendar.HOUR_OF_DAY, i);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.DAY_OF_MONTH, curr_cal.get(Calendar.DAY_OF_MONTH));
						cal.set(Calendar.MONTH, curr_cal.get(Calendar.MONTH));
		
						Intent intent = new Intent(this, AlarmReceiverHour.class);
						PendingIntent sender = PendingIntent.getBroadcast(this, i,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
						if (cal.before(curr_cal))
						{
							cal.add(Calendar.DATE, 1);
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
						else
						{
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < 24; i++)
				{
					// With the defaults 22 and 9, hours 10 to 21 pass, which gives 12 alarms.
					if(i>untilHour && i<afterHour)
					{
						Calendar curr_cal = Calendar.getInstance();
						// get a Calendar object with current time
						Calendar cal = Calendar.getInstance();
		
						cal.set(Calendar.DAY_OF_YEAR, curr_cal.get(Calendar.DAY_OF_YEAR));
						cal.set(Calendar.HOUR_OF_DAY, i);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.DAY_OF_MONTH, curr_cal.get(Calendar.DAY_OF_MONTH));
						cal.set(Calendar.MONTH, curr_cal.get(Calendar.MONTH));
		
						Intent intent = new Intent(this, AlarmReceiverHour.class);
						PendingIntent sender = PendingIntent.getBroadcast(this, i,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
						if (cal.before(curr_cal))
						{
							cal.add(Calendar.DATE, 1);
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
						else
						{
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
						}
					}
				}
			}
		}
		else
		{
			// With the quiet range off, all 24 hours get an alarm at minute 0.
			for (int i = 0; i < 24; i++)
			{
				Calendar curr_cal = Calendar.getInstance();
				// get a Calendar object with current time
				Calendar cal = Calendar.getInstance();

				cal.set(Calendar.DAY_OF_YEAR, curr_cal.get(Calendar.DAY_OF_YEAR));
				cal.set(Calendar.HOUR_OF_DAY, i);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.DAY_OF_MONTH, curr_cal.get(Calendar.DAY_OF_MONTH));
				cal.set(Calendar.MONTH, curr_cal.get(Calendar.MONTH));

				Intent intent = new Intent(this, AlarmReceiverHour.class);
				PendingIntent sender = PendingIntent.getBroadcast(this, i,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

				if (cal.before(curr_cal))
				{
					cal.add(Calendar.DATE, 1);
					am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
				}
				else
				{
					am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), MILLISECONDS_IN_DAY, sender);
				}
			}
		}
	}
	
	/**
	 * Handles two kinds of result: the purchase flow under RC_REQUEST and the ringtone picker
	 * otherwise.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) 
	{
		// The purchase flow answers here with RC_REQUEST; this only logs the product id of the
		// purchase.
		if(requestCode==RC_REQUEST) {
			int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode == RESULT_OK) {
				try {
					// Only a RESULT_OK purchase is parsed; a parse failure is logged and ignored.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Log.i("Phys Timer","You have bought the " + sku);
					
				}
				catch (JSONException e) {
					Log.i("Phys Timer","Failed to parse purchase data.");
					e.printStackTrace();
				}
			}
			// Returning here keeps a purchase result out of the ringtone handling below.
			return;
		}
		
		
		
		// A RESULT_OK from a ringtone picker sends a "soundNot" broadcast.
		switch (resultCode) {

		case RESULT_OK:
			// The picked URI can be null; the broadcast then has no "uri" extra, and the receiver
			// stores "nothing".
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			Intent i = new Intent("soundNot");
			if (uri != null){

				i.putExtra("uri",uri.toString());
			}
			// Delivered to mUpdateUIReceiver, registered in onCreate, which writes the preference.
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The schedule is rebuilt once more before the receiver is unregistered and the helper
		// released.
		setAlarms();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);
		try {
			// Any exception from dispose is logged and ignored.
			if (mHelper!=null) mHelper.dispose();
		} catch (Exception e) {
	Log.e("phys timer","No Google Play installed");	
	}
		// Clearing mHelper makes billing callbacks that arrive after this point return early.
		mHelper = null;
		super.onDestroy();
	}
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Sets mIsPremium from the inventory and saves it, then loads an ad only for a user who is
	   // not premium; the layout stays as chosen in onCreate until the next creation.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	   {
	       Log.d("Phys timer","Query inventory finished.");

	       // Have we been disposed of in the meantime? If so, quit.
	       if (mHelper == null) return;

	       // Is it a failure?
	       if (result.isFailure()) {
	          Log.e("Phys timer","Failed to query inventory: " + result);
	           return;
	       }
	       Log.d("Phys timer","Query inventory was successful.");

	       // Do we have the premium upgrade?
	       Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
	       // The user is premium only when the inventory holds a purchase of SKU_PREMIUM, so an
	       // inventory without it saves false.
	       mIsPremium = (premiumPurchase != null);
	       savePremiumPreference(); //save premium preference to disk
	       Log.d("Phys timer","User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

	       Log.d("Phys timer","Initial inventory query finished; enabling main UI.");
	       if(!mIsPremium)
	   	{
	   		try
	   		{
	   			// Any exception from finding or loading the ad view is printed and ignored.
	   			adView = (AdView) findViewById(R.id.adView);
	   			AdRequest adRequest = new AdRequest.Builder().build();
	   			adView.loadAd(adRequest);
	   		}
	   		catch(Exception e)
	   		{
	   			e.printStackTrace();
	   		}
	   	}
	   }
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
	   // On a successful purchase of SKU_PREMIUM, sets and saves mIsPremium; a failed result is
	   // logged, and nothing changes.
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	   {
	       Log.d("Phys timer","Purchase finished: " + result + ", purchase: " + purchase);

	       // if we were disposed of in the meantime, quit.
	       if (mHelper == null) return;

	       if (result.isFailure()) {
	           Log.e("Phys timer","Error purchasing: " + result);
	           return;
	       }
	            
	       Log.d("Phys timer","Purchase successful.");

	       if (purchase.getSku().equals(SKU_PREMIUM)) 
	       {
	           // bought the premium upgrade!
	           Log.d("Phys timer","Purchase is premium upgrade. Congratulating user.");
	           Log.i("Phys timer", "Thank you for upgrading to premium!");
	           mIsPremium = true;
	           savePremiumPreference(); //save premium preference to disk
	            
	       }
	       
	   }
	};

	    /**
	     * Writes mIsPremium under "isPremium" to the same default preferences that the static
	     * prefs field uses.
	     */
	    private void savePremiumPreference() 
	    {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        prefs.edit().putBoolean("isPremium", mIsPremium).commit();
	    }
	    
	    /**
	     * Reads the saved flag, which is false when never saved, so onCreate can choose the layout
	     * before the inventory query answers.
	     */
	    private void checkPremium() 
	    {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        mIsPremium = prefs.getBoolean("isPremium", false);

	        Log.d("Phys Timer", "User is premium?: " + mIsPremium);
	    }
	    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if(item.getItemId()==R.id.action_remove_ads)
		{
			// A premium user gets a toast; otherwise the purchase flow starts with RC_REQUEST, the
			// fixed payload "watchbeep" and mPurchaseFinishedListener.
			if (mIsPremium)
			{
				Toast.makeText(this, getResources().getString(R.string.you_are_premium), Toast.LENGTH_LONG).show();
			}
			else
			{
				try 
				{
					String payload = "watchbeep";
					Log.e("Random gen Payload", ">>>" + payload);

					mHelper.launchPurchaseFlow(this,SKU_PREMIUM,RC_REQUEST,mPurchaseFinishedListener, payload);

				}
				catch(Exception e)
				{
					// Any exception while launching the flow is logged and shown as an error
					// toast.
					Log.e("app", e.getMessage());
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}

			}
		}
		// The superclass result is returned for every item, including the remove-ads item.
		return super.onOptionsItemSelected(item);
	}	
}
