package com.torlatec.framework.volley;

/**
 * Stand-in for the maker's framework piece volley.ServerError: the server answered with an
 * HTTP status of 400 or more.
 */
public class ServerError extends VolleyError {

    public ServerError(NetworkResponse response) {
        super(response);
    }
}
