/*
 * Stand-in for the Google Analytics v3 Tracker (not served): keeps the hits it is given, unless the app opted out.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics analytics;
	private final String trackingId;
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		if (!analytics.getAppOptOut()) {
			hits.add(hit);
		}
	}

	public List<Map<String, String>> getHits() {
		return hits;
	}

	public String getTrackingId() {
		return trackingId;
	}
}
