// Stand-in for the Qt/C++ side of the app (not here): it implements Facebook's native callbacks,
// recording each call in ShadowMainActivity.calls.
package com.dravovo.nativeside;

import com.dravovo.crp.Facebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Facebook.class, isInAndroidSdk = false)
public class ShadowFacebook {

    @Implementation
    protected static void facebookEmailReceived(String email) {
        ShadowMainActivity.record("facebookEmailReceived", email);
    }

    @Implementation
    protected static void facebookSetAccessToken(String token) {
        ShadowMainActivity.record("facebookSetAccessToken", token);
    }

    @Implementation
    protected static void facebookStateChanged(String status) {
        ShadowMainActivity.record("facebookStateChanged", status);
    }
}
