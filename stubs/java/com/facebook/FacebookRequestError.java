// Stand-in for the Facebook SDK's Graph error (its servers can't be reached).
package com.facebook;

public class FacebookRequestError {
    private final String mUserMessage;

    public FacebookRequestError(String userMessage) {
        mUserMessage = userMessage;
    }

    public String getErrorUserMessage() {
        return mUserMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + mUserMessage;
    }
}
