/*
 * Robolectric tests of how MainActivity reacts to billing outcomes: an unpaid store, a refused
 * buy, purchase records that fail verification, a refused bind, and no billing service at all. The
 * tests observe the app through the "Phys timer" log tag, the isPremium preference, the ad banner
 * and toasts.
 */
package com.rallenex.watchbeepad;

import static com.rallenex.watchbeepad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * True if a message under the "Phys timer" tag begins with start.
	 */
	private static boolean logged(String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Phys timer")) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	/** Starts the screen and waits until the inventory query has answered. */
	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The inventory answer arrives on the main thread after a background query, so the test
		// pumps the looper until it is logged.
		waitFor(() -> logged("Query inventory finished."));
		return activity;
	}

	@Test
	public void aUserWhoOwnsNothingIsNotPremiumAndGetsTheBanner() throws Exception {
		// Registers a service for the billing intent that reports billing supported and nothing
		// owned.
		UnpaidBillingService.bind();
		MainActivity activity = start();
		// A successful query that finds nothing owned stores isPremium as false, rather than
		// leaving it unset.
		assertTrue(prefs.contains("isPremium"));
		assertFalse(prefs.getBoolean("isPremium", true));
		assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
	}

	@Test
	public void removeAdsReachesTheServiceAndEndsInTheListenersFailure() throws Exception {
		UnpaidBillingService.bind();
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
		waitFor(() -> logged("Error purchasing"));
		// The service refuses the buy with code 1, and IabHelper passes that to the purchase
		// listener without starting an intent.
		assertTrue(logged("Error purchasing: IabResult: Unable to buy item (response: 1)"));
		assertFalse(prefs.getBoolean("isPremium", true));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aPurchaseWhoseSignatureDoesNotVerifyIsNotPremium() throws Exception {
		String data = "{\"productId\":\"watch_beep_ads_removal\",\"purchaseState\":0}";
		UnpaidBillingService store = UnpaidBillingService.bind();
		store.own(data, "not a signature");
		// Neither signature verifies under the app's key, so both records are dropped while the
		// query itself still succeeds.
		store.own(data, Base64.encodeToString(new byte[256], Base64.NO_WRAP));
		start();
		assertTrue(logged("Query inventory was successful."));
		assertFalse(prefs.getBoolean("isPremium", true));
	}

	@Test
	public void aRefusedBindFailsSetup() throws Exception {
		// bindService now returns false, so startSetup reports failure before any service
		// connects.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		start();
		assertTrue(logged("Failed to query inventory"));
		// When setup fails, isPremium is never written.
		assertFalse(prefs.contains("isPremium"));
	}

	@Test
	public void withNoBillingServiceSetupFailsAndRemoveAdsShowsTheError() throws Exception {
		// No service is registered for the billing intent, so setup fails.
		MainActivity activity = start();
		assertTrue(logged("Failed to query inventory"));
		assertFalse(prefs.contains("isPremium"));
		// Without a known premium state, the banner is not loaded.
		assertFalse(((AdView) activity.findViewById(R.id.adView)).isLoading());

		shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
		// When billing is unavailable, Remove Ads shows the error string as a toast instead of
		// starting a purchase.
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}
}
