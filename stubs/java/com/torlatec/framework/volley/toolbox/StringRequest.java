/*
 * Decodes the body by the Content-Type charset, UTF-8 when none is named, and passes the text to
 * the listener; an unknown charset gives a ParseError.
 */
package com.torlatec.framework.volley.toolbox;

import com.torlatec.framework.volley.NetworkResponse;
import com.torlatec.framework.volley.ParseError;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the maker's framework piece volley.toolbox.StringRequest: a request whose answer
 * is the body as a String, decoded by the charset of its Content-Type (UTF-8 when none is given).
 */
public class StringRequest extends Request<String> {

    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = charset(response.headers.get("Content-Type"));
            return Response.success(new String(response.data, charset));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }
}
