/*
 * Exposes a single permission name as a public static string constant.
 */
package org.sytavik.wbpalmstar.widgetone.uexvanke10057;

public final class Manifest {

	public static final class permission {
		public static final java.lang.String JPUSH_MESSAGE = "com.vanke.idp.debug.permission.JPUSH_MESSAGE";
	}

}
