/*
 * String constants for two permission names, grouped under a nested permission class.
 */
package de.rennemex.mlfbase;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.shopapp.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.example.shopapp.permission.MAPS_RECEIVE";
	}
	
	
}
