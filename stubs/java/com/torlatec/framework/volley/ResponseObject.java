package com.torlatec.framework.volley;

/**
 * Stand-in for the maker's framework piece volley.ResponseObject: the server's answer
 * {"status":"1","msg":"","data":{...}} with one object as data, parsed by Gson.
 */
public class ResponseObject<T> {

    private String status;
    private String msg;
    private T data;

    public T getData() {
        return data;
    }
}
