/*
 * Registers this device with JPush under a fixed alias and a single tag built from the user name
 * and IMEI. setTagAndAlias hands the tag set to mHandler, which calls
 * JPushInterface.setAliasAndTags. The callback logs the result and, on code 6002, reposts the same
 * tags to the handler to try again a minute later.
 */
package com.torlatec.ironking.jpush;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lidroid.xutils.util.LogUtils;
import com.torlatec.ironking.ui.BaseApplication;

import java.util.LinkedHashSet;
import java.util.Set;

public class JpushTagAliasManager {
	private final static JpushTagAliasManager instance = new JpushTagAliasManager();

	private static final String ALIAS = "TJG";
	private static final int MSG_SET_ALIAS = 1001;

	private JpushTagAliasManager() {

	}

	public static JpushTagAliasManager getInstance() {
		return instance;
	}

	/**
	 * This field is declared before mHandler but reads it only inside gotResult, which runs after
	 * construction. Reading mHandler during construction would get null.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0:
				LogUtils.d("Set tag and alias success");
				break;
			case 6002:
				LogUtils.d("Set tag and alias retry");
				// 1000 * 60 ms is 60 s. Retries repeat for as long as the result keeps being 6002.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, tags), 1000 * 60);
				break;

			default:
				LogUtils.d("Failed with errorCode = " + code);
				break;
			}
		}
	};

	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that first
	 * loads this class, and that thread must have a Looper.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				LogUtils.d("Set alias in handler.");
				JPushInterface.setAliasAndTags(BaseApplication.mContext, ALIAS, (Set<String>) msg.obj, mAliasCallback);
				break;
			default:
				LogUtils.d("Unhandled msg - " + msg.what);
			}
		}
	};

	public void setTagAndAlias(String userName, String imei) {
		if (!TextUtils.isEmpty(imei) && !TextUtils.isEmpty(userName)) {
			Set<String> tagSet = new LinkedHashSet<String>();
			// For example, userName "u1" and imei "123" give the single tag "u1_123". If either is
			// empty, nothing is sent.
			tagSet.add(userName + "_" + imei);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, tagSet));
		}

	}

}
