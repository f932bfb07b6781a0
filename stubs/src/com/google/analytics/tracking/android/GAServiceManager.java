/*
 * Stand-in for the Google Analytics v3 GAServiceManager (not served): dispatching is a no-op, the hits stay recorded.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();
	private int dispatchPeriod;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}

	public void dispatchLocalHits() {
	}
}
