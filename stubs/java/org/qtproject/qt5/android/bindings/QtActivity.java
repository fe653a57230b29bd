// Stand-in for Qt for Android's QtActivity (a host framework not served here): a plain Activity,
// so that MainActivity runs under Robolectric without the Qt/C++ side.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
