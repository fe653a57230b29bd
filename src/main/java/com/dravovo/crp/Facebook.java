/*
 * Static bridge that lets native code drive Facebook login, posting, e-mail lookup and app-event
 * logging. Results go back through the three native callbacks and through static methods of
 * MainActivity. All state is held in static fields, so onCreate must run first: it sets the
 * activity, the event logger, the callback manager and the token tracker that the other methods
 * use. The hosting activity must also forward onActivityResult, onResume, onPause and onDestroy
 * here. A post made without publish permission is parked in mParams while a permission login runs,
 * and the login callback then sends it or drops it.
 */
package com.dravovo.crp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Bridge between the native code and the Facebook SDK.
 */
public class Facebook {

    /**
     * Created in onCreate; it only sees login results if onActivityResult forwards them, and it
     * routes them to the callback registered there.
     */
    private static CallbackManager mCallbackManager;
    private static AccessTokenTracker mAccessTokenTracker;

    /**
     * Used by trackEvent, onResume and onPause reach the SDK through mActivity instead; stays null
     * until onCreate has run.
     */
    private static AppEventsLogger mLogger;

    /**
     * Callbacks into native code; the token is passed as a plain string, and the empty string
     * stands for no session.
     */
    private static native void facebookEmailReceived(String email);
    private static native void facebookSetAccessToken(String token);
    private static native void facebookStateChanged(String status);

    /**
     * Post waiting for a publish-permission login; non-null marks the running login as one started
     * by postMessage rather than by login().
     */
    private static Bundle mParams = null;
    /**
     * Activity used to start login flows and app activation; set once in onCreate.
     */
    private static Activity mActivity = null;

    private Facebook() {
    }

    /**
     * Must run before any other method here, since every other method relies on the fields it
     * sets; calling it again replaces them and registers a new login callback.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {

        mActivity = activity;

        // Initialize the SDK.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // Facebook events analytics logger
        mLogger = AppEventsLogger.newLogger(mActivity);

        // Log out if the stored access token belongs to a different Facebook App ID.
        AccessToken oldAccessToken = AccessToken.getCurrentAccessToken();
        if (oldAccessToken != null) {
            if (!FacebookSdk.getApplicationId().equals(oldAccessToken.getApplicationId())) {
                LoginManager.getInstance().logOut();
            }
        }

        // Register login callback
        mCallbackManager = CallbackManager.Factory.create();
        // One callback serves both plain logins and publish-permission requests, so each branch
        // checks mParams to tell them apart.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is pushed before the "Open" state, so native code already has it when
                // it reacts to the state change.
                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    facebookSetAccessToken(accessToken.getToken());
                }
                facebookStateChanged("Open");
                Log.d("Facebook: success", accessToken != null ? accessToken.toString() : "NULL");

                // If a post has been pending, send it now
                if (mParams != null) {
                    // A post parked by postMessage is sent only after permission has been granted,
                    // and mParams is cleared either way so it is never sent twice.
                    _postMessage(mParams);
                }
                mParams = null;
            }

            @Override
            public void onCancel() {
                // A cancelled permission request for a post leaves the existing session as it is;
                // only a cancelled plain login clears the token and reports "Close".
                if (mParams == null) {
                    facebookSetAccessToken("");
                    facebookStateChanged("Close");
                }
                mParams = null;
            }

            @Override
            public void onError(FacebookException error) {
                // As with cancel, a failed permission request for a post leaves the session alone;
                // a failed plain login also logs out and reports "Error".
                if (mParams == null) {
                    LoginManager.getInstance().logOut();
                    facebookSetAccessToken("");
                    facebookStateChanged("Error");
                }
                // The error text is passed to MainActivity in both cases, so a failed post request
                // is still surfaced.
                if (error != null) {
                    error.printStackTrace();
                    MainActivity.errorReceived(error.toString());
                }
                mParams = null;
            }

        });

        // AccessToken Tracker
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.d("Facebook: access token", currentAccessToken != null ? currentAccessToken.toString() : "NULL");
                if (currentAccessToken != null) {
                    facebookSetAccessToken(currentAccessToken.getToken());
                }
            }
        };
    }

    /**
     * Uses mActivity, so onCreate must have run first.
     */
    public static void onResume() {
        AppEventsLogger.activateApp(mActivity);
    }

    public static void onPause() {
        AppEventsLogger.deactivateApp(mActivity);
    }

    /**
     * Stops the tracker created in onCreate, so token changes are no longer forwarded.
     */
    public static void onDestroy() {
        mAccessTokenTracker.stopTracking();
    }

    /**
     * The activity must call this from its own onActivityResult; without it the login dialog's
     * result never reaches the registered callback.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Used for login callbacks
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The result arrives in the onSuccess, onCancel or onError branches above with mParams null,
     * so it is treated as a plain login.
     */
    public static void login() {
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("email", "public_profile", "user_friends"));
    }

    /**
     * Clears the SDK session; nothing is sent to native code from here, since the tracker ignores
     * null tokens.
     */
    public static void close() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Mutates params in place. With non-empty, decodable icon_data it posts a photo to me/photos,
     * with the old message as caption and the decoded bytes as source; otherwise it posts message,
     * link and icon_data as they are to me/feed.
     */
    private static void _postMessage(Bundle params) {
        String graphPath = "me/feed";

        // Add the encoded photo as a content item part
        try {
            String iconData = params.getString("icon_data");
            if (iconData != null && iconData.length() > 0) {
                byte[] buf = Base64.decode(iconData, Base64.DEFAULT);
                if (buf != null) {
                    // Post as a photo with the message as caption instead of a feed entry
                    params.putString("caption", params.getString("message", ""));
                    params.putByteArray("source", buf);
                    graphPath = "me/photos";
                    params.remove("message");
                    params.remove("link");
                    params.remove("icon_data");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            MainActivity.errorReceived("error");
            return;
        }

        // Uses whatever token is current when the post runs, which after a permission login is the
        // newly granted one.
        GraphRequest req = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.i("Facebook: post", response.toString());
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            MainActivity.errorReceived(error.getErrorUserMessage());
                        }
                        else {
                            MainActivity.messagePosted("facebook", "", "");
                        }
                    }
                });
        req.executeAsync();
    }

    /**
     * Can be called from any thread; the permission check and the post itself run on the UI
     * thread.
     */
    public static void postMessage(String msg, String link, String base64bytearray) {
        Bundle params = new Bundle();
        params.putString("message", msg);
        params.putString("link", link);
        params.putString("icon_data", base64bytearray);

        // we must run it on the UI thread
        MainActivity.mActivity.runOnUiThread(new MainActivity.ParamsRunnable(params)
        {
            @Override
            public void run()
            {
                // If the user is logged in with the publish_actions permission, we'll post the action
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // With publish_actions the post goes out at once. Otherwise a copy of the params
                // is parked and publish permission is requested; the login callback then posts it
                // or drops it.
                if (accessToken != null && accessToken.getPermissions().contains("publish_actions")) {
                    mParams = null;
                    _postMessage(this.params);
                }
                else {
                    // Storing params until login responds
                    mParams = new Bundle(this.params);
                    // Ask for publish permission
                    LoginManager.getInstance().logInWithPublishPermissions(mActivity, Arrays.asList("publish_actions"));
                }
            }
        });
    }

    /**
     * Returns the empty string when there is no session, matching what the callbacks send on
     * cancel or error.
     */
    public static String getSessionToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken == null ? "" : accessToken.getToken();
    }

    public static String getSessionState() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken == null ? "Closed" : "Open";
    }

    /**
     * Asks only for the email field; native code is called back only when the reply actually
     * contains one.
     */
    public static void fetchEmail() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest req = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // getString throws when the email field is absent, and object is null when the
                    // request fails; both cases end in the catch, so no callback fires.
                    String email = object.getString("email");
                    if (email != null) {
                        facebookEmailReceived(email);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        req.setParameters(parameters);
        req.executeAsync();
    }

    /**
     * Maps a generic (group, event, params, value) call onto standard app-event names. For example
     * trackEvent("points", "5", null, 0) logs fb_mobile_level_achieved with value 1.0, fb_level
     * "5" and fb_content_type "".
     */
    public static void trackEvent(String group, String event, String params, double value) {

        // A zero value becomes 1.0, so zero is never logged; negative values pass through
        // unchanged.
        if (value == 0) {
            value = 1.0;
        }

        Bundle args = new Bundle();

        // group must not be null, since equals is called on it before any check.
        if (group.equals("search")) {       // Search
            if (!isEmpty(event)) {
                args.putString("fb_search_string", event);
                args.putString("fb_content_type", isEmpty(params) ? "" : params);
                mLogger.logEvent("fb_mobile_search", value, args);
            }
        }
        else if (group.equals("points")) {  // Level Achieved
            if (!isEmpty(event)) {
                args.putString("fb_level", event);
                args.putString("fb_content_type", isEmpty(params) ? "" : params);
                mLogger.logEvent("fb_mobile_level_achieved", value, args);
            }
        }
        else if (group.equals("screen")) {  // Content view (to view a screen)
            if (!isEmpty(event)) {
                args.putString("fb_content_id", event);
                args.putString("fb_content_type", isEmpty(params) ? "" : params);
                mLogger.logEvent("fb_mobile_content_view", value, args);
            }
        }
        else if (!isEmpty(group)) {
            args.putString("fb_content_id", isEmpty(event) ? "" : event);
            args.putString("fb_content_type", isEmpty(params) ? "" : params);
            mLogger.logEvent("fb_mobile_content_view", value, args);
        }
    }

    private static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

}
