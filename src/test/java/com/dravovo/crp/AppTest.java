package com.dravovo.crp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dravovo.nativeside.ShadowMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts MainActivity as the launcher does and calls initMain() as the native side does; the
 * helpers play the parts of Android's other apps and of the user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final List<String> calls = ShadowMainActivity.calls;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        ShadowMainActivity.reset();
        start(null);
    }

    @After
    public void stopApp() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    // The app is started again, by the given intent.
    protected void launch(Intent intent) {
        controller.pause().stop().destroy();
        start(intent);
    }

    private void start(Intent intent) {
        MainActivity.mInit = false;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        calls.clear();
        MainActivity.initMain();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ShadowActivity shadow() {
        return shadowOf(activity);
    }

    // The native calls whose names start with one of the given prefixes.
    protected List<String> calls(String... names) {
        List<String> found = new ArrayList<String>();
        synchronized (calls) {
            for (String call : calls)
                for (String name : names)
                    if (call.startsWith(name)) found.add(call);
        }
        return found;
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    // The user answers the last permission request.
    protected void answer(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadow().getLastRequestedPermission();
        if (granted) grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? 0 : -1});
    }

    // Installs an app whose activity handles the filter.
    protected void installHandler(IntentFilter filter) {
        installHandler(new ComponentName("org.example.app", "org.example.app.Handler"), filter);
    }

    protected void installHandler(ComponentName app, IntentFilter filter) {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}
