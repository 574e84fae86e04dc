package com.torlatec.framework.volley;

/**
 * Stand-in for the maker's framework piece volley.ParseError: the answer could not be parsed.
 */
public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
