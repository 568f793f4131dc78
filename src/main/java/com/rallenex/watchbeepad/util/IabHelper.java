/*
 * Wraps the store's in-app billing service, API version 3. startSetup binds the service and, once
 * it connects, asks whether in-app items are supported; the answer is kept in mSetupDone beside
 * the mService proxy. queryInventoryAsync and launchPurchaseFlow both read that shared state, so a
 * caller should wait for a successful setup listener before using them. The query reads the owned
 * purchases on a new thread, keeps only the records whose signature verifies against the public
 * key, and posts the Inventory to the main thread. A disconnect or dispose() clears the state:
 * after that, a query reports "not set up" and a purchase throws.
 */
package com.rallenex.watchbeepad.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The app's helper for Google Play's in-app billing, API version 3: binds the store's billing
 * service, reads the purchases the user owns and starts a purchase.
 */
public class IabHelper {

	/**
	 * Success code of the service; IabResult.isSuccess compares against it, so it is
	 * package-visible.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Code for failures the helper finds itself, such as a refused bind or a remote exception; any
	 * non-zero code makes IabResult.isFailure() true.
	 */
	private static final int IABHELPER_ERROR = -1000;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mSetupDone = false;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept so the helper holds no reference to the activity that
		// created it.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the store's billing service; the listener hears whether it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as a failure, so a null binder or a RemoteException leaves setup
				// unsuccessful.
				int response = IABHELPER_ERROR;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					Log.e("IabHelper", "isBillingSupported failed", e);
				}
				// Only a zero answer marks setup done; query and purchase both check this flag.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response,
						mSetupDone ? "Setup successful." : "In-app billing is not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Once the service drops, later queries see no service and report that the helper
				// is not set up.
				mService = null;
				mSetupDone = false;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on newer
		// platform versions.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// The connection is cleared so dispose() does not unbind a binding that never
			// happened; the listener is called at once on the caller's thread.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable on device."));
		}
	}

	/**
	 * Reads the owned purchases on a background thread, keeps those whose signature verifies and
	 * hands them to the listener on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The service is read on the calling thread when the call is made; before setup, or after
		// a disconnect, the query fails without contacting the service.
		final IInAppBillingService service = mSetupDone ? mService : null;
		// Whichever thread calls, the listener runs on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On failure the listener still receives this Inventory, empty.
				final Inventory inv = new Inventory();
				final IabResult result = service == null
						? new IabResult(IABHELPER_ERROR, "IAB helper is not set up.")
						: queryPurchases(service, inv);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(IInAppBillingService service, Inventory inv) {
		try {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory.");
			}
			// The two lists are index-aligned: the signature at index i belongs to the data at
			// index i.
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase(data.get(i));
					// Entries are keyed by productId, so a second verified record for the same
					// product replaces the first.
					inv.mPurchases.put(purchase.getSku(), purchase);
				} else {
					Log.w("IabHelper", "Purchase signature verification failed: " + data.get(i));
				}
			}
			// Success is reported even when every record failed verification; BillingTest relies
			// on this.
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_ERROR, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			// Purchase throws this when a record is not JSON or lacks productId, and that ends the
			// whole query.
			return new IabResult(IABHELPER_ERROR, "Bad purchase data while refreshing inventory.");
		}
	}

	/**
	 * True only when the signature is the store's SHA1withRSA signature of the data under the
	 * app's public key.
	 */
	private boolean verify(String signedData, String signature) {
		try {
			// The public key is decoded again for each record checked.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w("IabHelper", "Signature does not verify: " + e);
			return false;
		}
	}

	/**
	 * Asks the service for a buy intent and starts it; its answer comes back to the activity's
	 * onActivityResult with the request code. A refusal goes to the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// This call throws instead of telling the listener, so callers must check setup first.
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// For example, a store answer of 1 reaches the listener as "Unable to buy item
				// (response: 1)" with a null purchase.
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The store's reply comes back to act.onActivityResult under requestCode; the empty
			// Intent and zero flags add nothing to the request.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Remote exception while starting purchase flow"), null);
		}
	}

	public void dispose() {
		// Only a bind that succeeded is unbound; after dispose, startSetup must run again before
		// querying.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
	}
}
