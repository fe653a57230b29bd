// Stand-in for the Facebook SDK (a sign-in and ads service whose servers can't be reached):
// initialising reads the app id from the manifest's com.facebook.sdk.ApplicationId meta-data.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {
    private static String sApplicationId;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object id = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
            sApplicationId = id == null ? null : id.toString();
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException(e.toString());
        }
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}
