/*
 * Holds the name of the app's custom C2D_MESSAGE permission as a constant.
 */
package com.ixravia.oneohsix;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ixravia.oneohsix.permission.C2D_MESSAGE";
	}
}
