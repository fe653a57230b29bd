// Stand-in for the Facebook SDK's access token (its servers can't be reached): a token with its app
// id and permissions, and the current one, whose every change the started trackers hear.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mApplicationId;
    private final Set<String> mPermissions;

    public AccessToken(String token, String applicationId, Collection<String> permissions) {
        mToken = token;
        mApplicationId = applicationId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = sCurrent;
        sCurrent = token;
        AccessTokenTracker.currentAccessTokenChanged(old, token);
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    @Override
    public String toString() {
        return "{AccessToken app:" + mApplicationId + " permissions:" + mPermissions + "}";
    }
}
