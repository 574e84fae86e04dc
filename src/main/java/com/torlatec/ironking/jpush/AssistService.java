package com.torlatec.ironking.jpush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service of the keep-alive assist process. Running is its whole job; it offers no binding.
 */
public class AssistService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
