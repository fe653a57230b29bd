// Stand-in for the Facebook SDK's sign-in (its servers can't be reached): starts the sign-in screen
// for a result and turns that result into the current token and the registered callback's answer.
// A successful result carries "access_token" and the user's profile fields (e.g. "email") as
// extras; a failed one carries "error".
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xfb01;

    private static final LoginManager sInstance = new LoginManager();

    private Collection<String> mRequested = new ArrayList<String>();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String token = data != null ? data.getStringExtra("access_token") : null;
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (token == null) {
                    callback.onError(new FacebookException(data != null ? data.getStringExtra("error") : null));
                } else {
                    Set<String> permissions = new HashSet<String>(mRequested);
                    AccessToken current = AccessToken.getCurrentAccessToken();
                    if (current != null) {
                        permissions.addAll(current.getPermissions());
                    }
                    GraphRequest.profile = new Bundle(data.getExtras());
                    GraphRequest.profile.remove("access_token");
                    AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), permissions);
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    /**
     * Unlike the SDK, which throws a FacebookException when a publish permission is passed for
     * read access, this stub starts the same sign-in for both methods without checking
     * permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        mRequested = new ArrayList<String>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.profile = new Bundle();
    }
}
