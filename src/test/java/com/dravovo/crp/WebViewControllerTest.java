/*
 * Checks WebViewController against Robolectric's ShadowWebView. Each test drives a new controller
 * on the AppTest activity, or fires its WebViewClient and WebChromeClient callbacks by hand. It
 * then reads back what reached the view or what was recorded in calls. Script results arrive only
 * through evaluateJavascript callbacks, so those tests deliver the values themselves.
 */
package com.dravovo.crp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.dravovo.nativeside.ShadowWebViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.qtproject.qt5.android.QtLayout;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebViewControllerTest extends AppTest {
    private WebViewController web;
    private ShadowWebView view;

    /**
     * This runs before each test, so every test gets its own controller (built with 7) and the
     * ShadowWebView behind its mWebView.
     */
    @Before
    public void createdByNativeSide() {
        ShadowWebViewController.reset();
        web = new WebViewController(activity, 7);
        view = shadowOf(web.mWebView);
    }

    @Test
    public void webViewLoadsNavigatesAndReportsPages() {
        web.loadUrl("http://a.org/", "http://ref.org/");
        // A non-null referrer travels as the Referer header; with null, the next load sends no
        // extra headers.
        assertEquals("http://ref.org/", view.getLastAdditionalHttpHeaders().get("Referer"));
        web.loadUrl("http://b.org/", null);
        assertTrue(view.getLastAdditionalHttpHeaders().isEmpty());
        assertEquals("http://b.org/", web.getUrl());
        // canGoBack reads the view's own history, so it stays false until the shadow holds two
        // entries.
        assertFalse(web.canGoBack());
        view.pushEntryToHistory("http://a.org/");
        view.pushEntryToHistory("http://b.org/");
        assertTrue(web.canGoBack());
        web.goBack();
        assertTrue(web.canGoForward());
        web.goForward();
        web.reload();
        web.stopLoading();
        web.onPause();
        web.onResume();
        assertEquals(asList(1, 1, 1, true, true), asList(view.getGoBackInvocations(), view.getGoForwardInvocations(),
                view.getReloadInvocations(), view.wasOnPauseCalled(), view.wasOnResumeCalled()));
        // The sample holds # and %, which loadData treats specially unless the data is base64.
        // setHtml must encode it, and decoding must give back the exact HTML.
        String html = "<p style=\"color:#f00\">100%</p>";
        web.setHtml(html);
        assertEquals("base64", view.getLastLoadData().encoding);
        assertEquals(html, new String(Base64.decode(view.getLastLoadData().data, Base64.DEFAULT), UTF_8));
        web.resize(10, 20, 300, 400);
        // resize(x, y, width, height) maps onto QtLayout.LayoutParams: 10 and 20 become x and y,
        // and 300 and 400 become width and height.
        QtLayout.LayoutParams params = (QtLayout.LayoutParams) web.mWebView.getLayoutParams();
        assertEquals(asList(10, 20, 300, 400), asList(params.x, params.y, params.width, params.height));
        // Each hand-fired callback must show up in calls, in order and with its arguments, for
        // example error -2, its description and the failing URL.
        view.getWebViewClient().onPageStarted(web.mWebView, "http://b.org/", null);
        view.getWebViewClient().onPageFinished(web.mWebView, "http://b.org/");
        view.getWebViewClient().onReceivedError(web.mWebView, -2, "offline", "http://c.org/");
        view.getWebChromeClient().onReceivedTitle(web.mWebView, "B");
        assertEquals(asList("webviewPageStarted(http://b.org/)", "webviewPageFinished(http://b.org/)",
                "webviewPageFailed(-2, offline, http://c.org/)", "webviewReceivedTitle(B)"), calls);
    }

    @Test
    public void htmlAndScriptResultsComeFromThePage() throws Exception {
        // getHtml waits for the page's answer, so it runs on its own thread. Meanwhile this thread
        // polls every 10 ms, calling idle, until a callback has been handed to evaluateJavascript.
        FutureTask<String> html = new FutureTask<String>(web::getHtml);
        new Thread(html).start();
        while (view.getLastEvaluatedJavascriptCallback() == null) {
            Thread.sleep(10);
            idle();
        }
        // Delivering the value completes getHtml, which returns it still JSON-quoted; the 5 second
        // limit keeps a missed delivery from hanging the test.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<body>x</body>\"");
        assertEquals("\"<body>x</body>\"", html.get(5, TimeUnit.SECONDS));
        web.runJavaScript("1+1");
        assertEquals("1+1", view.getLastEvaluatedJavascript());
        // calls holds only this one entry, so the getHtml answer was not reported as a script
        // result.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(asList("webviewScriptResult(2)"), calls);
    }

    /**
     * Only the URL and the main-frame flag vary here; the request is always a GET with no
     * redirect, no gesture and null headers.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void blockedMainFramePagesGetEmptyResponse() throws Exception {
        ShadowWebViewController.blocked.add("http://ads.");
        WebViewClient client = view.getWebViewClient();
        WebResourceResponse blocked = client.shouldInterceptRequest(web.mWebView, request("http://ads.x/", true));
        assertEquals("text/plain", blocked.getMimeType());
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(web.mWebView, request("http://ads.x/i.png", false)));
        assertNull(client.shouldInterceptRequest(web.mWebView, request("http://ok.org/", true)));
        // Returning true cancels navigation to a blocked URL; other URLs return false.
        assertTrue(client.shouldOverrideUrlLoading(web.mWebView, "http://ads.x/"));
        assertFalse(client.shouldOverrideUrlLoading(web.mWebView, "http://ok.org/"));
    }

    @Test
    public void geolocationIsGrantedOnOkOnly() {
        List<Boolean> allowed = new ArrayList<Boolean>();
        // OK is clicked first, then Cancel, so the recorded answers must read true, false.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            view.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a.org",
                    (origin, allow, retain) -> allowed.add(allow));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            idle();
        }
        assertEquals(asList(true, false), allowed);
    }
}
