/*
 * Holds one fully qualified class name as a shared string constant.
 */
package uk.co.obvolia.myShiftPlanner;

public class EnvironmentConstants {
	public static final String MainActivityClassNameStr = "com.embarcadero.firemonkey.FMXNativeActivity";
}
