// Stand-in for the Facebook SDK's error type (its servers can't be reached).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
