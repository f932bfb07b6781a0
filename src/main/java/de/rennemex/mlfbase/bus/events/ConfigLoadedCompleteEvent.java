package de.rennemex.mlfbase.bus.events;

/**
 * Config geladen (error=false) oder nicht ladbar (error=true).
 */
public class ConfigLoadedCompleteEvent {
	public final boolean error;
	public final boolean fromAzure;

	public ConfigLoadedCompleteEvent(boolean error, boolean fromAzure) {
		this.error = error;
		this.fromAzure = fromAzure;
	}
}
