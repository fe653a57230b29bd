// Stand-in for the Qt/C++ side of the app (not here): it implements WebViewController's native
// callbacks, recording each call (without the id) in ShadowMainActivity.calls, and blocks the pages
// whose URL starts with an entry of `blocked`.
package com.dravovo.nativeside;

import com.dravovo.crp.WebViewController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewController.class, isInAndroidSdk = false)
public class ShadowWebViewController {
    public static final List<String> blocked = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        blocked.clear();
    }

    @Implementation
    protected boolean webviewPageFilter(long ptr, String url) {
        ShadowMainActivity.record("webviewPageFilter", url);
        synchronized (blocked) {
            for (String prefix : blocked) {
                if (url.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Implementation
    protected void webviewPageFailed(long ptr, int errorCode, String errDescr, String failedUrl) {
        ShadowMainActivity.record("webviewPageFailed", errorCode, errDescr, failedUrl);
    }

    @Implementation
    protected void webviewPageFinished(long ptr, String url) {
        ShadowMainActivity.record("webviewPageFinished", url);
    }

    @Implementation
    protected void webviewPageStarted(long ptr, String url) {
        ShadowMainActivity.record("webviewPageStarted", url);
    }

    @Implementation
    protected void webviewReceivedTitle(long ptr, String title) {
        ShadowMainActivity.record("webviewReceivedTitle", title);
    }

    @Implementation
    protected void webviewScriptResult(long ptr, String result) {
        ShadowMainActivity.record("webviewScriptResult", result);
    }
}
