// Stand-in for the Facebook SDK's Graph response (its servers can't be reached): an answer of the
// in-memory graph in GraphRequest, either a JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mObject;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject object, FacebookRequestError error) {
        mObject = object;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "GraphResponse: " + (mError != null ? mError : mObject);
    }
}
