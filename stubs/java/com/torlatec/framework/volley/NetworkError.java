package com.torlatec.framework.volley;

/**
 * Stand-in for the maker's framework piece volley.NetworkError: no connection to the server
 * could be made or kept.
 */
public class NetworkError extends VolleyError {

    public NetworkError(Throwable cause) {
        super(cause);
    }
}
