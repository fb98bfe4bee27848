/*
 * Holds the app's custom cloud-to-device messaging permission name.
 */
package com.draleza.t5s;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.draleza.t5s.permission.C2D_MESSAGE";
	}
}
