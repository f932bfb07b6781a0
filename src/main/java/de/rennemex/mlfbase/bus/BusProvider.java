package de.rennemex.mlfbase.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Der eine Otto-Bus der App. Dienste posten aus ihren Arbeitsthreads, daher ThreadEnforcer.ANY.
 */
public final class BusProvider {
	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
