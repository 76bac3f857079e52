// Stand-in for the Facebook sign-in SDK (com.facebook): the answer to a Graph request.
package com.facebook;

public class GraphResponse {
    private final String error;

    public GraphResponse(String error) {
        this.error = error;
    }

    /**
     * A String here; the real getError() gives a FacebookRequestError.
     */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + "}";
    }
}
