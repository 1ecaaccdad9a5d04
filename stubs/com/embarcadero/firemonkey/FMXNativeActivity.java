// Stand-in for the host app's main activity (from another toolkit, served by no registry). It is on
// the test class path only, so that the widgets' taps, which look this class up by name, resolve
// under Robolectric. It shows nothing.
package com.embarcadero.firemonkey;

import android.app.Activity;

public class FMXNativeActivity extends Activity {
}
