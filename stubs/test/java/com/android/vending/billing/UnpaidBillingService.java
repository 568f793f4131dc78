/*
 * Stand-in for the billing service of the phone's store, which this machine lacks. It answers
 * unpaid: billing is supported, nothing is owned and a buy is refused with no buy intent. Only a
 * test's own call to own() hands it a purchase record; it makes no key and signs nothing.
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	private final ArrayList<String> mData = new ArrayList<String>();
	private final ArrayList<String> mSignatures = new ArrayList<String>();

	/**
	 * Binds a new stand-in to the store's billing intent, as on a phone with the store installed.
	 */
	public static UnpaidBillingService bind() {
		UnpaidBillingService service = new UnpaidBillingService();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
		return service;
	}

	public void own(String purchaseData, String signature) {
		mData.add(purchaseData);
		mSignatures.add(signature);
	}

	/**
	 * Always reports support, whatever version or type; the store's service can answer nonzero.
	 */
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mData));
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
		return owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}
}
