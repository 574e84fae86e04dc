/*
 * Describes a multipart upload of one file with an enc computed from the salt alone and the stored
 * Cookie header. A reply that passes validateHttpString is parsed into ResponseObject<Object>, and
 * its data goes to the callback. Errors are posted to the event bus.
 */
package com.torlatec.ironking.bizz;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.volley.AuthFailureError;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.MultiPartStringRequest;
import com.torlatec.framework.volley.ParentType;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.Response;
import com.torlatec.framework.volley.ResponseObject;
import com.torlatec.framework.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileUploadManager extends BaseManager {
	/**
	 * Eager singleton, shared like the other managers.
	 */
	private static FileUploadManager instance = new FileUploadManager();

	private FileUploadManager() {

	}

	public static FileUploadManager getInstance() {
		return instance;
	}

	public void uploadFile(final File file,
			final CallBack callBack) {
		new MultiPartStringRequest(
				Request.Method.POST, "url自己修改",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						// A failed check has already posted its error, so the callback is skipped.
						if (validateHttpString(s)) {
							// With Object as the data type, Gson leaves data as its generic map,
							// list or primitive values.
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
					public void onErrorResponse(VolleyError error) {
						BusProvider.getInstance().post(error);
					}
				}) {
			@Override
			public Map<String, File> getFileUploads() {
				Map<String, File> file_maps = new HashMap<String, File>();
				// A null or missing file leaves the file map empty, so only the string fields
				// would be sent.
				if (file != null && file.exists()) {
					file_maps.put("file参数名自己修改", file);
				}

				return file_maps;

			}

			@Override
			public Map<String, String> getStringUploads() {
				Map<String, String> string_maps = new HashMap<String, String>();
				// With no arguments, getEnc hashes the salt alone, so enc is the same for every
				// upload.
				string_maps.put("enc", getEnc());
				return string_maps;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// Uses the same stored cookie as the other managers; it is empty when not logged
				// in.
				headers.put("Cookie", LoginManager.getInstance().getCookie());
				LogUtils.d("request header = " + headers.keySet());
				return headers;
			}
		};
	}
}
