// Stand-in for the Facebook SDK's Graph request (its servers can't be reached): answers on the main
// looper from an in-memory graph, which keeps each post and the signed-in user's profile.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    // Each post made: its path and parameters.
    public static final List<Pair<String, Bundle>> posts = new ArrayList<Pair<String, Bundle>>();
    // The signed-in user's fields, set by the sign-in.
    public static Bundle profile = new Bundle();

    private final String mGraphPath;
    private final HttpMethod mMethod;
    private final Callback mCallback;
    private Bundle mParameters;

    /**
     * This stub ignores the accessToken argument, and answer checks the current token instead; the
     * SDK sends the given token with a real Graph API request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mMethod = httpMethod;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(answer());
            }
        });
    }

    private GraphResponse answer() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return new GraphResponse(null, new FacebookRequestError("Please sign in to Facebook first."));
        }
        JSONObject object = new JSONObject();
        try {
            if (mMethod == HttpMethod.POST) {
                posts.add(new Pair<String, Bundle>(mGraphPath, new Bundle(mParameters)));
                object.put("id", String.valueOf(posts.size()));
            } else if ("me".equals(mGraphPath)) {
                for (String field : mParameters.getString("fields", "").split(",")) {
                    if (profile.containsKey(field)) {
                        object.put(field, profile.get(field));
                    }
                }
            } else {
                return new GraphResponse(null, new FacebookRequestError("Unknown path " + mGraphPath));
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(object, null);
    }
}
