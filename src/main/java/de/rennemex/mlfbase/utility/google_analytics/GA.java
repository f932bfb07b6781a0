/*
 * Sends app-view, event and timing hits to Google Analytics through one tracker kept in static
 * state. initializeGa must run first: it keeps the application context, sets the local dispatch
 * period and creates the tracker for the tracking id. Until then send drops every hit, because the
 * tracker is still null. Each track method packs its hit type and three strings into a fresh map
 * through hit and hands it to send.
 */
package de.rennemex.mlfbase.utility.google_analytics;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Google-Analytics-Anbindung. Vor initializeGa sind alle track-Aufrufe stille No-ops.
 */
public class GA {
	public static String screenName = "";
	public static String screenTitle = "";
	public static String featureTitle = "";

	private static Tracker tracker;
	private static Context context;

	public static void initializeGa(Context ctx, String trackingId, int dispatchSeconds) {
		// Keeping the application context rather than ctx itself means the static field never
		// refers to the caller's activity.
		context = ctx.getApplicationContext();
		GAServiceManager.getInstance().setLocalDispatchPeriod(dispatchSeconds);
		tracker = GoogleAnalytics.getInstance(context).getTracker(trackingId);
	}

	public static GoogleAnalytics getGaInstance() {
		return GoogleAnalytics.getInstance(context);
	}

	public static void trackView(String featureType, String screenName, String screenTitle) {
		send(hit("appview", featureType, screenName, screenTitle));
	}

	public static void trackEvent(String category, String action, String label) {
		send(hit("event", category, action, label));
	}

	public static void trackTime(String screen, String title, long startMillis) {
		// The third value is the elapsed time in milliseconds as text; a start 2500 ms before this
		// call gives "2500".
		send(hit("timing", screen, title, String.valueOf(System.currentTimeMillis() - startMillis)));
	}

	private static Map<String, String> hit(String type, String a, String b, String c) {
		Map<String, String> hit = new HashMap<>();
		hit.put("type", type);
		hit.put("a", a);
		hit.put("b", b);
		hit.put("c", c);
		return hit;
	}

	private static void send(Map<String, String> hit) {
		if (tracker != null) {
			tracker.send(hit);
		}
	}
}
