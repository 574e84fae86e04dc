/*
 * Keeps the login state in preferences and runs the login, demo login and logout requests. Login
 * and demo login store the raw reply JSON under loginResponse. They also take the userkey part of
 * the Set-Cookie header into the cookie preference, which the other managers send as their Cookie
 * header. getUserInfo re-checks and re-parses the stored reply. handleExpire, called by
 * validateHttpString on status 99, clears the cookie and the isAlwaysLogined flag.
 */
package com.torlatec.ironking.bizz;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.framework.volley.AuthFailureError;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.NetworkResponse;
import com.torlatec.framework.volley.ParentType;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.framework.volley.Response;
import com.torlatec.framework.volley.ResponseObject;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.volley.toolbox.StringRequest;
import com.torlatec.ironking.response.LoginResonse;
import com.torlatec.ironking.ui.BaseApplication;

import java.util.HashMap;
import java.util.Map;

public class LoginManager extends BaseManager {
	/**
	 * Eager singleton; validateHttpString in BaseManager reaches it through getInstance.
	 */
	private static LoginManager instance = new LoginManager();

	private LoginManager() {

	}

	public static LoginManager getInstance() {
		return instance;
	}

	/**
	 * 获取保存的账号
	 * 
	 * @return
	 */
	public String getUserName() {
		// Returns an empty string when nothing is saved.
		return PreferenceUtils.getString(BaseApplication.mContext, "username",
				"");
	}

	/**
	 * 获取保存在本地的cookie
	 * 
	 * @return
	 */
	public String getCookie() {
		return PreferenceUtils.getString(BaseApplication.mContext, "cookie", "");
	}

	/**
	 * 直接将cookie覆写到本地，以后调用时，请求头中将自动带上cookie参数
	 * 
	 * @param cookie
	 */
	public void setCookie(String cookie) {
		// Replaces the whole stored value; in this class it receives a single Set-Cookie segment,
		// not the full header.
		PreferenceUtils.putString(BaseApplication.mContext, "cookie", cookie);
	}

	/**
	 * 查看用户是否登录
	 * 
	 * @return
	 */
	public boolean isLogin() {
		// Logged in means any non-empty stored cookie; handleExpire removes it, so this turns
		// false after status 99.
		String result = PreferenceUtils.getString(BaseApplication.mContext,
				"cookie", "");
		return !TextUtils.isEmpty(result);
	}

	/**
	 * 检测是否已经登录
	 * 
	 * @return
	 */
	public boolean isAlwaysLogined() {
		// Defaults to false when the flag was never written or was removed by handleExpire.
		return PreferenceUtils.getBoolean(BaseApplication.mContext,
				"isAlwaysLogined", false);
	}

	/**
	 * 登录信息过期，重置相关信息
	 */
	public void handleExpire() {
		// loginResponse is not removed here, so getUserInfo can still return the last user after
		// expiry.
		PreferenceUtils.remove(BaseApplication.mContext, "isAlwaysLogined");
		PreferenceUtils.remove(BaseApplication.mContext, "cookie");
	}

	public LoginResonse getUserInfo() {
		LoginResonse response = null;
		String saveResponse = PreferenceUtils.getString(
				BaseApplication.mContext, "loginResponse", "");
		// The stored reply goes through the same check as a live one, so the result is null when
		// nothing was saved.
		if (validateHttpString(saveResponse)) {
			ParentType type = new ParentType(ResponseObject.class,
					LoginResonse.class);
			ResponseObject<LoginResonse> object = new Gson().fromJson(
					saveResponse, type.getType());
			response = object.getData();
		}
		return response;
	}

	public void login(final String username, final String password,
			final String imei, final String version,
			final boolean isRemember, final CallBack callBack) {
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://m.server.example/mobile/login.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						if (validateHttpString(s)) {
							// The raw reply is saved before parsing so getUserInfo can rebuild the
							// same object later.
							PreferenceUtils.putString(
									BaseApplication.mContext, "loginResponse",
									s);
							ParentType type = new ParentType(
									ResponseObject.class, LoginResonse.class);
							ResponseObject<LoginResonse> object = new Gson()
									.fromJson(s, type.getType());
							if (callBack != null) {
								callBack.callBack(object.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						BusProvider.getInstance().post(volleyError);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("username", username);
				map.put("pwd", password);
				map.put("soft_key", "tjg");
				map.put("soft_ver", version);
				// The remember flag is sent as "1" or "0".
				map.put("remember", isRemember ? "1" : "0");
				map.put("imei", imei);
				// Signs username and password; the other fields are sent unsigned.
				map.put("enc", getEnc(username, password));
				// Logs only the field names, keeping the password out of the log.
				LogUtils.d("map =======" + map.keySet());
				return map;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				// The headers map holds one value per name. Example: "userkey=abc; Path=/" splits
				// into "userkey=abc" and " Path=/", and only the first is stored. If several
				// segments contain userkey, the last one wins.
				String header = response.headers.get("Set-Cookie");
				if (header != null) {
					String[] params = header.split(";");
					for (int i = 0; i < params.length; i++) {
						String singleParam = params[i];
						if (singleParam != null
								&& singleParam.contains("userkey")) {
							setCookie(singleParam);
						}
					}
				}
				// Parsing of the body is left to the base request after the cookie is captured.
				return super.parseNetworkResponse(response);
			}
		};
		RequestManager.addRequest(request, this);
	}

	/**
	 * 退出登录
	 * 
	 * @param callBack
	 */
	public void logout(final CallBack callBack) {
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://m.server.example/system/logout.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						// The locally stored cookie is left in place; this method only calls the
						// server and passes on the reply data.
						if (validateHttpString(s)) {
							ParentType type = new ParentType(
									ResponseObject.class, Object.class);
							ResponseObject<Object> object = new Gson()
									.fromJson(s, type.getType());
							if (callBack != null) {
								callBack.callBack(object.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						BusProvider.getInstance().post(volleyError);
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// Sends the current cookie so the server can identify which session to end.
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		RequestManager.addRequest(request, this);
	}

	/**
	 * 体验账号登录
	 * 
	 * @param imei
	 * @param version
	 * @param callBack
	 */
	public void expLogin(final String imei, final String version,
			final CallBack callBack) {
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://m.server.example/mobile/loginForDemo.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("test", s);
						// A successful demo login is stored under loginResponse like a normal
						// login, so getUserInfo returns the demo user.
						if (validateHttpString(s)) {
							PreferenceUtils.putString(
									BaseApplication.mContext, "loginResponse",
									s);
							ParentType type = new ParentType(
									ResponseObject.class, LoginResonse.class);
							ResponseObject<LoginResonse> object = new Gson()
									.fromJson(s, type.getType());
							if (callBack != null) {
								callBack.callBack(object.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						BusProvider.getInstance().post(volleyError);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> map = new HashMap<String, String>();
				map.put("soft_key", "tjg");
				map.put("soft_ver", version);
				map.put("imei", imei);
				// The demo login has no user fields, so enc is the hash of the salt alone.
				map.put("enc", getEnc());
				LogUtils.d("map =======" + map.toString());
				return map;
			}

			@Override
			protected Response<String> parseNetworkResponse(
					NetworkResponse response) {
				// Same userkey extraction as login, so later requests carry the demo session
				// cookie.
				String header = response.headers.get("Set-Cookie");
				if (header != null) {
					String[] params = header.split(";");
					for (int i = 0; i < params.length; i++) {
						String singleParam = params[i];
						if (singleParam != null
								&& singleParam.contains("userkey")) {
							setCookie(singleParam);
						}
					}
				}
				return super.parseNetworkResponse(response);
			}
		};
		RequestManager.addRequest(request, this);
	}

}
