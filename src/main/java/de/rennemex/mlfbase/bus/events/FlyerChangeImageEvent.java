/*
 * Immutable event carrying one image index, fixed at construction time.
 */
package de.rennemex.mlfbase.bus.events;

public class FlyerChangeImageEvent {
	public final int imageIndex;

	public FlyerChangeImageEvent(int imageIndex) {
		this.imageIndex = imageIndex;
	}
}
