package de.rennemex.mlfbase.base;

/**
 * Für ein Modul liegen keine (gültigen) Daten vor.
 */
public class NoDataException extends Exception {
}
