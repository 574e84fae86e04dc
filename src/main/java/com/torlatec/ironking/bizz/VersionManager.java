/*
 * Asks the server for the current app version in one authenticated POST and hands the parsed
 * UpdateResponse to a callback. getVersion builds a StringRequest with a fixed type parameter and
 * its enc, sends LoginManager's cookie, and queues the request through RequestManager. Errors are
 * logged and posted on the BusProvider bus instead of reaching the callback.
 */
package com.torlatec.ironking.bizz;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.update.UpdateResponse;
import com.torlatec.framework.volley.AuthFailureError;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.ParentType;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.framework.volley.Response;
import com.torlatec.framework.volley.ResponseObject;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class VersionManager extends BaseManager {

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static VersionManager instance = new VersionManager();

	private VersionManager() {
	};

	public static VersionManager getInstance() {
		return instance;
	}

	public void getVersion(final CallBack<UpdateResponse> callBack) {
		// The callback fires only when validateHttpString accepts the body; otherwise nothing is
		// reported.
		StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/setting/getVersion.json", new Response.Listener<String> () {

			@Override
			public void onResponse(String body) {
				if (validateHttpString(body)) {
					ParentType type = new ParentType(ResponseObject.class, UpdateResponse.class);
					ResponseObject<UpdateResponse> response = new Gson().fromJson(body, type.getType());
					if(callBack != null)
						callBack.callBack(response.getData());
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The error message is logged before the error is broadcast to bus subscribers.
				LogUtils.d("onErrorResponse ===============" + error.getMessage());
				BusProvider.getInstance().post(error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "aos_tjg");
				// enc is computed from the same constant that is sent as type, so a change to one
				// must be made to the other as well.
				params.put("enc", getEnc("aos_tjg"));
				LogUtils.d("version ===============" + params);
				return params;
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Only the header names are logged, so the cookie value stays out of the log.
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
			
		};
		RequestManager.addRequest(request, this);
	}

}
