/*
 * Immutable event carrying whether the device is online, fixed at construction.
 */
package de.rennemex.mlfbase.bus.events;

public class NetworkStateChangedEvent {
	public final boolean isOnline;

	public NetworkStateChangedEvent(boolean isOnline) {
		this.isOnline = isOnline;
	}
}
