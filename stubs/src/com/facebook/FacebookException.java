// Stand-in for the Facebook sign-in SDK (com.facebook): a sign-in failure.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
