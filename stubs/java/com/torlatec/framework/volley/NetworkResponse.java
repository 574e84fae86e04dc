package com.torlatec.framework.volley;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's framework piece volley.NetworkResponse: status, body and headers of
 * an HTTP answer. Header names are looked up case-insensitively ("Set-Cookie" finds "Set-cookie").
 */
public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(headers);
    }
}
