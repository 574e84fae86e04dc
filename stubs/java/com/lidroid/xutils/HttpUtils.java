package com.lidroid.xutils;

import com.lidroid.xutils.util.PreferencesCookieStore;

/**
 * Stand-in for xUtils 2's HttpUtils: only the cookie store setting is used; this app sends its
 * requests through its own request queue, not through this class.
 */
public class HttpUtils {

    private PreferencesCookieStore cookieStore;

    public HttpUtils configCookieStore(PreferencesCookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }
}
