/*
 * Holds one permission name string as a constant in a nested class, for other code to refer to.
 */
package com.torlatec.ironking;

public final class Manifest {

	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.torlatec.ironking.permission.JPUSH_MESSAGE";
	}
}
