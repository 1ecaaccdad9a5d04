package uk.co.obvolia.myshiftplanner.widgets;

public class EnvironmentConstants {

    /**
     * Class name of the FireMonkey main activity.
     */
    public static final String MainActivityClassNameStr = "com.embarcadero.firemonkey.FMXNativeActivity";

}
