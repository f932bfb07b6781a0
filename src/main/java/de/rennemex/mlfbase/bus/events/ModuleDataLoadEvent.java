package de.rennemex.mlfbase.bus.events;

import de.rennemex.mlfbase.CacheModel;

/**
 * Moduldaten geladen; model ist null, wenn das Laden fehlschlug.
 */
public class ModuleDataLoadEvent {
	public final CacheModel model;

	public ModuleDataLoadEvent(CacheModel model) {
		this.model = model;
	}
}
