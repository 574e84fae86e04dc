package com.torlatec.framework.volley;

/**
 * Stand-in for the maker's framework piece volley.CallBack: receives the parsed data of a
 * successful request, on the main thread.
 */
public interface CallBack<T> {

    void callBack(T t);
}
