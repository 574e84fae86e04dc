/*
 * Base class for the request managers. It builds an MD5 hex signature from a fixed salt followed
 * by request values. It also checks a server JSON reply's status field, posting errors to the
 * event bus and clearing login state on status 99. Subclasses call getEnc while building request
 * fields, and validateHttpString before parsing any reply.
 */
package com.torlatec.ironking.bizz;

import android.text.TextUtils;

import com.torlatec.framework.eventbus.BusProvider;
import com.lidroid.xutils.util.LogUtils;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseManager {
	/**
	 * Prefix placed before the signed values, so the server can only match the digest if it uses
	 * the same prefix.
	 */
	private static final String ENC_CODE = "ENC_SALT_PLACEHOLDER";

	/**
	 * 获取enc（MD5码）
	 * 
	 * @return
	 */
	public String getEnc(String... params) {
		// Values are joined with no separator, so getEnc(a, b) hashes salt+a+b and argument order
		// changes the result.
		String param = ENC_CODE;
		for (String para : params) {
			param += para;
		}
		return MD5(param);
	}

	/**
	 * 计算MD5的具体实现
	 * 
	 * @param params
	 * @return
	 */
	private static String MD5(String params) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		String s = null;
		try {
			byte[] strTemp = params.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The unsigned shift and mask take the high nibble, then the low one, so each byte
				// gives two lowercase hex chars and the 16 MD5 bytes give 32.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str);

		} catch (Exception e) {
		}
		// Stays null if hashing throws.
		return s;
	}

	public boolean validateHttpString(String s) {
		boolean valid = false;
		LogUtils.d("onResponse ===============" + s);
		try {
			// An empty reply only logs and returns false, posting nothing.
			if (TextUtils.isEmpty(s)) {
				LogUtils.d("请求返回字符串为空");
			} else {
				JSONObject jsonObject = new JSONObject(s);
				// Only status "1" counts as success; any other status falls through to the expiry
				// or msg branches, or to nothing.
				if (jsonObject.has("status")
						&& TextUtils.equals(jsonObject.optString("status"),
								"1")) {
					valid = true;
				} else if (jsonObject.has("status")
						&& TextUtils.equals(jsonObject.optString("status"),
								"99")) {
					// 发送异常
					BusProvider
							.getInstance()
							.post(new com.torlatec.framework.volley.VolleyError("登录信息已过期，请退出重新登录"));
					LoginManager.getInstance().handleExpire();
				} else if (jsonObject.has("msg")) {
					BusProvider.getInstance().post(
							new com.torlatec.framework.volley.VolleyError(
									jsonObject.optString("msg")));
				}
			}
		} catch (JSONException e) {
			// A non-JSON reply is posted as a ParseError, and the method returns false.
			LogUtils.d("请求返回字符串不是json格式");
			BusProvider.getInstance().post(new com.torlatec.framework.volley.ParseError(e));
		}
		return valid;
	}

}
