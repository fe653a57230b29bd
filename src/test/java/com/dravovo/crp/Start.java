/*
 * Starts MainActivity under Robolectric as a host would: it builds and sets up the activity, calls
 * initMain and then showMain, and prints how many native calls ShadowMainActivity recorded,
 * followed by each call.
 */
package com.dravovo.crp;

import android.content.Intent;
import android.net.Uri;

import com.dravovo.nativeside.ShadowMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part and no more. Run with mvn test -Dtest=Start [-Durl=...].
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String url = System.getProperty("url");
        // The VIEW intent is made only when -Durl is given; otherwise buildActivity gets null.
        Intent intent = url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity.initMain();
        MainActivity.showMain();
        System.out.println("native calls received: " + ShadowMainActivity.calls.size());
        for (String call : ShadowMainActivity.calls) {
            System.out.println("native: " + call);
        }
    }
}
