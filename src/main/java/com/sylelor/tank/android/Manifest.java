/*
 * Exposes the app's single custom permission name as a string constant.
 */
package com.sylelor.tank.android;

public final class Manifest {
	public static final class permission {

		public static final String C2D_MESSAGE = "com.sylelor.tank.android.permission.C2D_MESSAGE";
	}
}
