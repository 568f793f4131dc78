/*
 * Stands in for the phone: a launcher that starts the app as a phone with the store installed
 * would, under Robolectric, and prints what the settings screen shows. Run it with
 * mvn test -Dtest=Launch; plain mvn test leaves it out.
 */
package com.rallenex.watchbeepad;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		UnpaidBillingService.bind();
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("Phys timer").isEmpty());
		System.out.println(activity.getTitle());
		show(activity.findViewById(android.R.id.content));
	}

	private static void show(View view) {
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof CompoundButton) {
			CompoundButton box = (CompoundButton) view;
			System.out.println(name + ": [" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
		} else if (view instanceof TextView) {
			System.out.println(name + ": (" + ((TextView) view).getText() + ")" + (view.isEnabled() ? "" : " disabled"));
		} else if (view instanceof Spinner) {
			System.out.println(name + ": " + ((Spinner) view).getSelectedItem());
		} else if (view instanceof AdView) {
			System.out.println(name + ": banner " + ((AdView) view).getAdUnitId() + (((AdView) view).isLoading() ? ", requested" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
