/*
 * Drives one Android WebView on behalf of native code, which identifies its object by the handle
 * mId passed to every native callback. Each public method posts its work to the UI thread with
 * runOnUiThread. Methods that return a value block the caller on a zero-permit semaphore until the
 * UI-thread block stores its answer in a one-element array. Page starts, finishes, failures,
 * titles, script results and navigation filtering go back to native code through the two inner
 * client classes. The constructor returns only once the WebView exists, so later calls can use
 * mWebView.
 */
package com.dravovo.crp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.qtproject.qt5.android.QtLayout;

public class WebViewController {
    public WebView mWebView;
    private final Activity mActivity;
    /**
     * Opaque handle from native code; it is never used in Java except to be handed back in each
     * native callback.
     */
    private final long mId;

    /**
     * Returns true to block a URL; both page-filter overrides treat it that way.
     */
    private native boolean webviewPageFilter(long ptr, String url);
    private native void webviewPageFailed(long ptr, int errorCode, String errDescr, String failedUrl);
    private native void webviewPageFinished(long ptr, String url);
    private native void webviewPageStarted(long ptr, String url);
    private native void webviewReceivedTitle(long ptr, String title);
    private native String webviewReferer(long ptr);
    private native void webviewScriptResult(long ptr, String result);

    /**
     * Blocks until the UI thread has built and configured the WebView. When called on the UI
     * thread itself, runOnUiThread runs the block at once, so the permit is already there. If the
     * wait is interrupted, the constructor returns without waiting and mWebView may still be null.
     */
    public WebViewController(final Activity activity, final long id) {
        mId = id;
        mActivity = activity;

        final Semaphore sem = new Semaphore(0);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(mActivity);

                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                // Geolocation permission data is kept in the app's private files directory.
                webSettings.setGeolocationDatabasePath(mActivity.getFilesDir().getPath());
                webSettings.setAppCacheEnabled(true);

                // dom store allows web sites to use html5 local storage api
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);

                // add package name to the user agent as web sites can identify it
                webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + mActivity.getPackageName());

                CookieManager.getInstance().setAcceptCookie(true);
                // The per-WebView third-party cookie setting exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }

                // set client to capture network requests and page loads
                // in embedded browser
                mWebView.setWebViewClient(new UWebViewClient());

                mWebView.setWebChromeClient(new UWebChromeClient());

                sem.release();
            }
        });
        try {
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resize(final int x, final int y, final int width, final int height) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("resize", x+","+y+","+width+","+height);
                mWebView.setLayoutParams(new QtLayout.LayoutParams(width, height, x, y));
            }
        });
    }

    public void loadUrl(final String url, final String referer) {
        if (url != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> hdrs = new HashMap<String, String>();
                    // With a null referer the header map stays empty and the URL loads without a
                    // Referer header.
                    if (referer != null) {
                        hdrs.put("Referer", referer);
                    }
                    mWebView.loadUrl(url, hdrs);
                }
            });
        }
    }

    /**
     * The returned value is the JSON encoding of the body's outerHTML, quoted and escaped, not raw
     * markup. It waits for the asynchronous script callback, so calling it on the UI thread would
     * block the very thread that must deliver the result.
     */
    public String getHtml() {
        // One-element array so the anonymous callback can store a result in a final local.
        final String[] rc = {""};
        final Semaphore sem = new Semaphore(0);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("(function(){return window.document.body.outerHTML})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        rc[0] = html;
                        sem.release();
                    }
                });
            }
        });
        try {
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc[0];
    }

    public void setHtml(final String html) {
        if (html != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("setHtml", html);
                    // The charset is given in the MIME type; the data goes as base64, so that '#' and
                    // '%' in it are not read as URL syntax.
                    mWebView.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html;charset=UTF-8", "base64");
                }
            });
        }
    }

    public void stopLoading() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.stopLoading();
            }
        });
    }

    /**
     * WebView.getUrl returns null before any page has loaded, and that null is passed through.
     */
    public String getUrl() {
        final String[] rc = {""};
        final Semaphore sem = new Semaphore(0);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rc[0] = mWebView.getUrl();
                sem.release();
            }
        });
        try {
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc[0];
    }

    public void goBack() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.goBack();
            }
        });
    }

    public boolean canGoBack() {
        final boolean[] back = {false};
        final Semaphore sem = new Semaphore(0);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                back[0] = mWebView.canGoBack();
                sem.release();
            }
        });
        try {
            // Waits at most 200 ms; on timeout the result stays false and the return value of
            // tryAcquire is ignored, so the caller cannot tell a timeout from a real false.
            sem.tryAcquire(200, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return back[0];
    }

    public void goForward() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.goForward();
            }
        });
    }

    public boolean canGoForward() {
        final boolean[] forward = {false};
        final Semaphore sem = new Semaphore(0);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                forward[0] = mWebView.canGoForward();
                sem.release();
            }
        });
        try {
            // Same 200 ms limit as canGoBack: a late UI thread leaves the result false.
            sem.tryAcquire(200, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return forward[0];
    }

    public void reload() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.reload();
            }
        });
    }

    /**
     * Exceptions from the WebView are printed and swallowed, so a pause on a torn-down view does
     * not crash the UI thread.
     */
    public void onPause() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.onPause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onResume() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.onResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void runJavaScript(final String script) {
        // Below API 19 evaluateJavascript is unavailable, so the script is not run and no result
        // reaches native code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWebView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                // The result comes as a JSON-encoded string, as evaluateJavascript
                                // reports it.
                                webviewScriptResult(mId, result);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Forwards page titles to native code and asks the user before a page may use location.
     */
    private class UWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            webviewReceivedTitle(mId, title);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(mActivity)
                    .setMessage(origin + " wants to use your location.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The last argument false means the choice is not remembered, so the
                            // origin is asked again next time.
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog, for example with the back key, counts as a
                            // denial, so the page's request is always answered.
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }
    }


    /**
     * WebViewClient subclass loads all hyperlinks in the existing
     * WebView
     */
    private class UWebViewClient extends WebViewClient {
        /**
         * For API 21 and above
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This runs on a WebView worker thread, not the UI thread, so the native filter is
            // called from there. Only top-level document loads are checked; subresources and
            // frames pass. A blocked page is replaced by an empty plain-text response.
            if (request != null && request.isForMainFrame()) {
                if (webviewPageFilter(mId, request.getUrl().toString())) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * For APIs lower than 21
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels a navigation started by the page itself; pages opened through
            // loadUrl are checked only by shouldInterceptRequest.
            return webviewPageFilter(mId, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webviewPageFinished(mId, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webviewPageStarted(mId, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // errorCode is one of WebViewClient's ERROR_ constants and is passed on unchanged.
            webviewPageFailed(mId, errorCode, description, failingUrl);
        }
    }
}
