/*
 * Tests of push handling: push sends a GCM-style broadcast with extras given as key/value pairs,
 * and rows reads the stored push records. The checks cover the registration id reaching the
 * portal, the notification, dialog and dashboard tile marker of a push for a feature, and how
 * records replace each other per feature. The host field is closed after each test.
 */
package de.rennemex.mlfbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;

import de.rennemex.mlfbase.features.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Host host;

	@After
	public void close() {
		// Null when a test fails before starting the app.
		if (host != null) {
			host.close();
		}
	}

	/** A push as GCM delivers it: a c2dm RECEIVE broadcast to the app. */
	private static Host push(Host host, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName());
		intent.addCategory(host.app.getPackageName());
		// Extras are read in pairs, so an odd count runs past the end of the array at extras[i +
		// 1].
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		host.app.sendBroadcast(intent);
		return host.settle();
	}

	private static List<PushModel> rows() {
		return App.getInstance().getDaoSession().getPushModelDao().queryBuilder().list();
	}

	@Test
	public void startRegistersTheGcmIdWithThePortal() throws Exception {
		host = Host.start();
		String id = GCMRegistrar.getRegistrationId(host.app);
		assertTrue(id.length() > 0);
		// The "\\A" delimiter makes next() return the whole response, which must contain the id
		// registered at start.
		try (Scanner in = new Scanner(new URL(Host.portal() + "push/registrations").openStream(), "UTF-8")) {
			assertTrue(in.useDelimiter("\\A").next().contains(id));
		}
	}

	@Test
	public void vendorPushShowsNotificationDialogAndTileMarkerUntilOpened() {
		host = SettingsTest.start();
		push(host, "topTitle", "Neu im Markt", "topMessage", "Heute frisch", "inAppMessage", "Erdbeeren im Angebot", "feature", "Angebote");

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Neu im Markt", shadowOf(notification).getContentTitle().toString());
		assertTrue(host.texts().contains("Erdbeeren im Angebot"));
		// The marker is the view tagged with the feature's name.
		View marker = host.top().getWindow().getDecorView().findViewWithTag("Angebote");
		assertEquals(View.VISIBLE, marker.getVisibility());

		host.tap("OK");
		// Confirming the dialog marks the record; opening the feature and coming back hides the
		// marker and removes the record.
		assertTrue(rows().get(0).getDialogOpened());
		host.tap("Angebote").back();
		assertTrue(host.top() instanceof DashboardActivity);
		assertTrue(host.top().getWindow().getDecorView().findViewWithTag("Angebote").getVisibility() != View.VISIBLE);
		assertTrue(rows().isEmpty());
	}

	@Test
	public void pushRecordsKeepOneRowPerFeatureAndDropRowsWithoutFeature() {
		host = Host.start();
		push(host, "inAppMessage", "erste", "feature", "Filialen");
		push(host, "inAppMessage", "zweite", "feature", "Filialen");
		// A second push for the same feature replaces the first record's message instead of adding
		// a row.
		assertEquals(1, rows().size());
		assertEquals("zweite", rows().get(0).getMessage());

		// Neither push has a feature key; the honestly_ keys still yield a record with feature
		// "Honestly" and the honestly_message text, so two rows remain.
		push(host, "inAppMessage", "ohne Modul");
		push(host, "honestly_type", "msg", "honestly_title", "Antwort", "honestly_message", "Danke");
		List<PushModel> rows = rows();
		assertEquals(2, rows.size());
		assertEquals("Filialen", rows.get(0).getFeatureName());
		assertTrue(rows.get(0).getDialogOpened());
		assertEquals("Honestly", rows.get(1).getFeatureName());
		assertEquals("Danke", rows.get(1).getMessage());
	}
}
