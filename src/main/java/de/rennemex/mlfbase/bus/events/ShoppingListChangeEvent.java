/*
 * Marker event with no fields; subscribers react to its type alone.
 */
package de.rennemex.mlfbase.bus.events;

public class ShoppingListChangeEvent {
}
