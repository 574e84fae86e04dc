package com.torlatec.framework.volley;

import java.util.List;

/**
 * Stand-in for the maker's framework piece volley.ResponseList: the server's answer
 * {"status":"1","msg":"","data":[...]} with a list as data, parsed by Gson.
 */
public class ResponseList<T> {

    private String status;
    private String msg;
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
