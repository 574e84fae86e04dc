/*
 * Broadcast receiver that does nothing with a broadcast except write one debug log line naming
 * itself.
 */
package com.torlatec.ironking.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.util.LogUtils;

public class AssistReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d("AssistReceiver onReceive");
	}
}
