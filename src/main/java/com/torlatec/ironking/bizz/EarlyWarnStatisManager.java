/*
 * Fetches early-warning statistics as a list of StatisticsModel and hands it to the caller's
 * callback. The one eagerly created instance builds a POST request whose form fields are signed
 * with getEnc and whose Cookie header comes from the stored login. A reply passes
 * validateHttpString before Gson parses it. Network errors are logged and posted to the event bus
 * rather than sent to the callback.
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
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.volley.toolbox.StringRequest;
import com.torlatec.ironking.model.StatisticsModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EarlyWarnStatisManager extends BaseManager {
	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static EarlyWarnStatisManager instance = new EarlyWarnStatisManager();

	private EarlyWarnStatisManager() {

	}

	public static EarlyWarnStatisManager getInstance() {
		return instance;
	}

	public void getStatis(final CallBack<List<StatisticsModel>> callBack,
			final String type, final String period, final String date) {
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://m.server.example/mobile/charts/getEarlyWarnStatistics.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						// A reply that fails the check has already been reported through the bus,
						// so the callback is simply not called.
						if (validateHttpString(s)) {
							// ParentType supplies the generic type ResponseList<StatisticsModel>,
							// so Gson can fill typed list items.
							ParentType parentType = new ParentType(ResponseList.class,
									StatisticsModel.class);
							ResponseList<StatisticsModel> list = new Gson()
									.fromJson(s, parentType.getType());
							if (callBack != null) {
								callBack.callBack(list.getData());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						LogUtils.d("onErrorResponse ===============" + volleyError.getMessage());
						BusProvider.getInstance().post(volleyError);
					}
				}) {

			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", type);
				map.put("period", period);
				map.put("date", date);
				// Only type and period are signed; date is sent but not covered by enc.
				map.put("enc", getEnc(type, period));
				LogUtils.d("statis ===============" + map);
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// Sends an empty Cookie value when no cookie is stored.
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		// The request URL doubles as the tag passed to the queue.
		RequestManager.addRequest(request,
				"https://m.server.example/mobile/charts/getEarlyWarnStatistics.json");
	}
}
