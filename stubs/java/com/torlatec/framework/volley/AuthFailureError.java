package com.torlatec.framework.volley;

/**
 * Stand-in for the maker's framework piece volley.AuthFailureError: an authentication failure
 * while building a request.
 */
public class AuthFailureError extends VolleyError {

    public AuthFailureError(String message) {
        super(message);
    }
}
