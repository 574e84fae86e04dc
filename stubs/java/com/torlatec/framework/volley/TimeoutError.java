package com.torlatec.framework.volley;

/**
 * Stand-in for the maker's framework piece volley.TimeoutError: the connection or the answer
 * timed out.
 */
public class TimeoutError extends VolleyError {

    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
