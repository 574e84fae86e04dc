package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for xUtils 2's PreferencesCookieStore: the cookie store kept in the app's shared
 * preferences that HttpUtils is given. This app's requests go elsewhere and carry their cookie
 * themselves, so nothing is stored in it.
 */
public class PreferencesCookieStore {

    private final SharedPreferences cookiePrefs;

    public PreferencesCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
    }
}
