/*
 * Fetches safety warning data: parallel monitor points, the warning list, analysis details and
 * warning curves. Each public method builds an anonymous StringRequest POST. Its getParams adds
 * the call's arguments and an enc value from getEnc, its getHeaders sends the LoginManager cookie,
 * and the request is then queued with RequestManager. Bodies accepted by validateHttpString are
 * parsed with Gson into a ResponseObject or ResponseList wrapper, and the data is passed to the
 * callback; errors go only to the BusProvider bus. The two curve methods call the same endpoint
 * with the same parameters but expect differently shaped replies.
 */
package com.torlatec.ironking.bizz;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.volley.AuthFailureError;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.ParentType;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.framework.volley.Response;
import com.torlatec.framework.volley.ResponseList;
import com.torlatec.framework.volley.ResponseObject;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.volley.toolbox.StringRequest;
import com.torlatec.ironking.model.GraphModel;
import com.torlatec.ironking.model.WarningInfoModel;
import com.torlatec.ironking.response.AnalyzeWarningGraphResponse;
import com.torlatec.ironking.response.AnalyzeWarningInfoResponse;
import com.torlatec.ironking.response.SafeWarningDeviceResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarningManager extends BaseManager {

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static WarningManager instance = new WarningManager();

	private WarningManager() {
	};

	public static WarningManager getInstance() {
		return instance;
	}

	/** 获取安全预警并列监测点信息 */
	public void getMonitorParallelList(final CallBack<SafeWarningDeviceResponse> callBack) {
		// Takes no arguments, so the body carries only enc.
		StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getMonitorParallelList.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (validateHttpString(response)) {
							// ParentType supplies the generic type
							// ResponseObject<SafeWarningDeviceResponse>, which fromJson cannot
							// work out from class literals alone.
							ParentType parentType = new ParentType(ResponseObject.class,
									SafeWarningDeviceResponse.class);
							Gson g = new Gson();
							ResponseObject<SafeWarningDeviceResponse> result = g
									.fromJson(response, parentType.getType());
							if (callBack != null) {
								callBack.callBack(result.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are broadcast on the event bus; the callback is not called for
						// them.
						BusProvider.getInstance().post(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("enc", getEnc());
				// Logs the whole parameter map, enc included, whereas the header log prints only
				// names.
				LogUtils.d("request = " + params.toString());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		RequestManager.addRequest(request, this);
	}

	/**
	 * 获取预警列表信息
	 */
	public void getMonitorInfo(final CallBack<List<WarningInfoModel>> callBack) {
		// Fetches the warning list. The reply is parsed as a ResponseList, so the callback
		// receives a List<WarningInfoModel>.
		StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getMonitorWarningInfo.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (validateHttpString(response)) {
							ParentType parentType = new ParentType(ResponseList.class, WarningInfoModel.class);
							Gson g = new Gson();
							ResponseList<WarningInfoModel> result = g.fromJson(response, parentType.getType());
							// A null callback lets the request run without delivering its data.
							if (callBack != null) {
								callBack.callBack(result.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						BusProvider.getInstance().post(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("enc", getEnc());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		RequestManager.addRequest(request, this);
	}

	/** 获取预警分析详细内容 */
	public void getAnalyzeWarningInfo(final String monitorId, final String mType, final CallBack<AnalyzeWarningInfoResponse> callBack) {
		// Fetches analysis details for one monitor point and type. Both arguments are strings and
		// are sent exactly as given.
		StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getWarningAnalyzeInfo.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (validateHttpString(response)) {
							ParentType parentType = new ParentType(ResponseObject.class, AnalyzeWarningInfoResponse.class);
							Gson g = new Gson();
							ResponseObject<AnalyzeWarningInfoResponse> result = g.fromJson(response, parentType.getType());
							if (callBack != null) {
								callBack.callBack(result.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						BusProvider.getInstance().post(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("monitorId", monitorId);
				// This endpoint gets the key mType with a capital T, unlike the lowercase mtype
				// the valve calls send.
				params.put("mType", mType);
				// enc is computed from monitorId then mType, the same two values that are sent.
				params.put("enc", getEnc(monitorId, mType));
				LogUtils.d("getAnalyzeWarningInfo request=" + params.toString());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		RequestManager.addRequest(request, this);
	}

	/** 电流预警曲线 */
	public void getElectricityWarningGraph(final String id, final String type, final CallBack<List<GraphModel>> callBack) {
		// Loads warning curve points and reads the reply's data as a list of GraphModel.
		StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getWarningCurve.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (validateHttpString(response)) {
							ParentType parentType = new ParentType(ResponseList.class, GraphModel.class);
							Gson g = new Gson();
							ResponseList<GraphModel> result = g.fromJson(response, parentType.getType());
							if (callBack != null) {
								callBack.callBack(result.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						BusProvider.getInstance().post(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", id);
				// The type argument is sent under the key paramType but is not passed to getEnc,
				// so enc depends on id only. For example, id "9" and type "1" send enc
				// getEnc("9").
				params.put("paramType", type);
				params.put("enc", getEnc(id));
				LogUtils.d("getWarningGraph request = " + params.toString());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		RequestManager.addRequest(request, this);
	}

	/** 温度预警曲线 */
	public void getTempWarningGraph(final String id, final String type, final CallBack<AnalyzeWarningGraphResponse> callBack) {
		// Uses the same endpoint and the same parameters as getElectricityWarningGraph, but reads
		// the reply's data as one AnalyzeWarningGraphResponse object. Parsing therefore succeeds
		// only when that data is a JSON object rather than an array.
		StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getWarningCurve.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (validateHttpString(response)) {
							// An object wrapper here and a list wrapper in the other curve call;
							// this parsing step is the only difference between the two methods.
							ParentType parentType = new ParentType(ResponseObject.class,
									AnalyzeWarningGraphResponse.class);
							Gson g = new Gson();
							ResponseObject<AnalyzeWarningGraphResponse> result = g.fromJson(response,
									parentType.getType());
							if (callBack != null) {
								callBack.callBack(result.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						BusProvider.getInstance().post(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", id);
				params.put("paramType", type);
				// As in the other curve call, enc covers id only, while paramType is sent without
				// being passed to getEnc.
				params.put("enc", getEnc(id));
				LogUtils.d("getWarningGraph request = " + params.toString());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		// Queued together with this manager; the method returns before any reply arrives.
		RequestManager.addRequest(request, this);
	}

}
