/*
 * Sends fault feedback to the server and pages through earlier feedback. Text goes as a form POST.
 * An image or voice file goes as a multipart POST to a URL the caller gives. Page requests ask for
 * FEEDBACKTABLE_LIMIT rows with a last publish time. Each request carries the stored login cookie
 * and a getEnc signature and logs its fields. Its reply passes validateHttpString before Gson
 * parses FeedBackTable data for the callback, and network errors go to the event bus.
 */
package com.torlatec.ironking.bizz;

import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.volley.AuthFailureError;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.MultiPartStringRequest;
import com.torlatec.framework.volley.ParentType;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.framework.volley.Response;
import com.torlatec.framework.volley.ResponseList;
import com.torlatec.framework.volley.ResponseObject;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.volley.toolbox.StringRequest;
import com.torlatec.ironking.model.FeedBackTable;
import com.torlatec.ironking.ui.BaseApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 故障上报模块管理类
 */
public class FeedBackManager extends BaseManager {
	/**
	 * Eager singleton; the constructor is private.
	 */
	private static FeedBackManager instance = new FeedBackManager();
	/**
	 * Sent as pageSize on every page request, so each page asks for 10 rows.
	 */
	public static final int FEEDBACKTABLE_LIMIT = 10;
	/**
	 * Client type sent as appType and included in the submit signatures.
	 */
	private static String AppType = "2";  //客户端类型

	private FeedBackManager() {
	}

	public static FeedBackManager getInstance() {
		return instance;
	}

	/**
	 * 提交故障反馈文本
	 * 
	 * @param userId
	 *            用户账号
	 * @param msgInfo
	 *            故障详细信息
	 * @param callBack
	 */
	public void submitText(final String userId, final String msgInfo,
			final CallBack<FeedBackTable> callBack) {

		StringRequest request = new StringRequest(Request.Method.POST,
				"https://m.server.example/mobile/feedback/text.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				Log.i("submitText", s);

				// Invalid replies were already reported by validateHttpString, so the callback
				// only sees parsed data.
				if (validateHttpString(s)) {
					// ParentType gives Gson the generic type ResponseObject<FeedBackTable>, so
					// data comes back typed.
					ParentType type = new ParentType(ResponseObject.class,
							FeedBackTable.class);
					ResponseObject<FeedBackTable> object = new Gson().fromJson(
							s, type.getType());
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
				map.put("userId", userId);
				map.put("appType", AppType);
				map.put("msgInfo", msgInfo);
				map.put("imei", BaseApplication.getImei());
				// The signature covers userId and appType only; msgInfo and imei are sent
				// unsigned.
				map.put("enc", getEnc(userId, AppType));
				// Logs each field, including the signature, one line per key.
				Iterator iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();

					LogUtils.i(key + ":" + val);
				}
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		// The manager instance is the request tag, shared by all its requests.
		RequestManager.addRequest(request, this);
	}

	/**
	 * 故障反馈图片提交，声音提交
	 * 
	 * @param userId
	 *            用户账号
	 * @param voiceTime
	 *            声音时间长度
	 * @param url
	 *            不同的url
	 * @param file
	 *            提交的图片文件
	 * @param callBack
	 */
	public void submitFile(final String userId, final String voiceTime,
			String url, final File file, final CallBack<FeedBackTable> callBack) {

		MultiPartStringRequest request = new MultiPartStringRequest(
				Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("submitImg", s);
						if (validateHttpString(s)) {
							ParentType type = new ParentType(
									ResponseObject.class, FeedBackTable.class);
							ResponseObject<FeedBackTable> object = new Gson()
									.fromJson(s, type.getType());
							if (callBack != null) {
								callBack.callBack(object.getData());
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
			public Map<String, File> getFileUploads() {
				Map<String, File> file_maps = new HashMap<String, File>();
				// Only logs which branch applies; the actual file check repeats below.
				if (file != null && file.exists())
					LogUtils.i("-----Map-----------");
				else
					LogUtils.i("-----else Map-----------");

				// A null or missing file sends the request with no file part, just the string
				// fields.
				if (file != null && file.exists()) {
					Log.i("Map", file.getAbsolutePath());
					// The file goes under the field name msgInfo, the same name submitText uses
					// for its text.
					file_maps.put("msgInfo", file);
				}
				return file_maps;
			}

			@Override
			public Map<String, String> getStringUploads() {
				Map<String, String> string_maps = new HashMap<String, String>();
				string_maps.put("userId", userId);
				string_maps.put("appType", AppType);
				string_maps.put("voiceTime", voiceTime);

				string_maps.put("imei", BaseApplication.getImei());
				// Same signature as submitText, so voiceTime and imei are not signed.
				string_maps.put("enc", getEnc(userId, AppType));
				Iterator iter = string_maps.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					LogUtils.i(key + ":" + val);
				}
				return string_maps;
			}

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				return headers;
			}

		};
		// Multipart requests go through addFileRequest instead of addRequest.
		RequestManager.addFileRequest(request, this);
	}

	/**
	 * 获取故障上传数据
	 * 
	 * @param userId
	 *            用户账号
	 * @param pageNo
	 *            请求页数
	 * @param lastPubTime
	 *            字符串类型
	 * @param callBack
	 */
	public void getForpage(final String userId, final int pageNo,
			final String lastPubTime,
			final CallBack<List<FeedBackTable>> callBack) {
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://m.server.example/mobile/feedback/getForPage.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String s) {
				Log.i("getForpage", s);
				if (validateHttpString(s)) {
					ParentType type = new ParentType(ResponseList.class,
							FeedBackTable.class);
					ResponseList<FeedBackTable> list = new Gson().fromJson(
							s, type.getType());
					if (callBack != null) {
						callBack.callBack(list.getData());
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
				map.put("userId", userId);
				map.put("lastPubTime", lastPubTime);
				// Example: pageNo 2 is sent as "2", with pageSize "10".
				map.put("pageNo", String.valueOf(pageNo));
				map.put("pageSize", String.valueOf(FEEDBACKTABLE_LIMIT));
				// Only userId is signed; the paging fields and lastPubTime are not.
				map.put("enc", getEnc(userId));
				Iterator iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();

					LogUtils.i(key + ":" + val);
				}
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
		RequestManager.addRequest(request, this);
	}
}
