/*
 * Handles JPush broadcasts. Registration ids are only logged. A custom message is acted on only
 * when push is enabled in preferences and a user is logged in; it is then parsed from its JSON
 * extra and dispatched on msgType. A SAFE_ALARM becomes a JPushTable that is merged into the
 * database, shown as a system notification and posted on the event bus. An IM_REPLY becomes a
 * feedback object that goes to the bus if the feedback screen is on top, or to a notification
 * otherwise. Both notification paths share the static notifyId counter and a quiet period from
 * 22:00 to 7:00 that the isAnti preference switches on.
 */
package com.torlatec.ironking.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.db.JPushTable;
import com.torlatec.ironking.db.dao.JPushDao;
import com.torlatec.ironking.model.FeedBackTable;
import com.torlatec.ironking.ui.BaseApplication;
import com.torlatec.ironking.ui.activity.FeedBackActivity;
import com.torlatec.ironking.ui.activity.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushMessageReceiver extends BroadcastReceiver {
	/**
	 * Shared by every instance and by both notification methods. Each notification increments it
	 * first, so ids run 1, 2, 3 within a process and a new notification does not replace an
	 * earlier one. It restarts at 0 whenever the class is loaded again.
	 */
	private static int notifyId = 0;

	/**
	 * 请求通知栏的Action
	 */
	public static String NOTIFY_ACTION = "intent.action.from.notification";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.i("onReceive  bundle: ", printBundle(bundle));
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			LogUtils.d("[MyReceiver] 接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			LogUtils.d("[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			//先判断是否开启推送;
			boolean isMsgPush = PreferenceUtils.getBoolean(context, "isMsgPush", true);
			if (!isMsgPush) {
				return;
			}
			// 判断是否登录 没有登录则不进行后续操作
			if (!LoginManager.getInstance().isLogin()) {
				return;
			}
			// These defaults apply when the extra lacks a key: empty strings, and energyFlag 1.
			// They go into the alarm row unchanged.
			String originalId = "";
			String msgType = "";
			int energyFlag = 1;
			String expTime = "";
			String terminalId = "";
			String terminalName = "";
			String monitorId = "";
			String attrs = "";
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String username = LoginManager.getInstance().getUserName();
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// parseExtra returns null for an empty or malformed extra, and the message is then
			// dropped with nothing saved or shown.
			JSONObject extraJsonObject = parseExtra(extra);
			if (extraJsonObject != null) {
				if (extraJsonObject.has("originalId")) {
					originalId = extraJsonObject.optString("originalId");
				}
				if (extraJsonObject.has("msgType")) {
					msgType = extraJsonObject.optString("msgType");
				}
				if (extraJsonObject.has("energyFlag")) {
					// optInt falls back to 0 when the value cannot be read as a number, so a
					// present but non-numeric key replaces the default 1 with 0.
					energyFlag = extraJsonObject.optInt("energyFlag");
				}
				if (extraJsonObject.has("expTime")) {
					expTime = extraJsonObject.optString("expTime");
				}

				if (extraJsonObject.has("terminalId")) {
					terminalId = extraJsonObject.optString("terminalId");
				}

				if (extraJsonObject.has("terminalName")) {
					terminalName = extraJsonObject.optString("terminalName");
				}

				if (extraJsonObject.has("monitorId")) {
					monitorId = extraJsonObject.optString("monitorId");
				}

				if (extraJsonObject.has("attrs")) {
					attrs = extraJsonObject.optString("attrs");
				}

				// Only the two msgType values tested here lead to any action; any other value ends
				// handling once the fields are read.
				if (TextUtils.equals(msgType, "SAFE_ALARM")) {
					JPushTable jPushTable = new JPushTable();
					jPushTable.setTitle(title);
					jPushTable.setMsg(message);
					jPushTable.setOriginalId(originalId);
					jPushTable.setMsgType(msgType);
					jPushTable.setIsRead(JPushTable.DEFAULT_READ_VALUE);
					jPushTable.setEnergyFlag(energyFlag);
					jPushTable.setExpTime(expTime);
					jPushTable.setTerminalName(terminalName);
					jPushTable.setTerminalId(terminalId);
					jPushTable.setMonitorId(monitorId);
					jPushTable.setUsername(username);
					jPushTable.setAttrs(attrs);
					// 保存到数据库
					JPushDao.getInstance().updateMessageAttras(jPushTable);
					// 并发出系统通知
					sendNotification(context, jPushTable);

					// When the alarm was merged into an existing row, this object still holds only
					// this push's attrs, not the combined list. The same is true of the copy put
					// into the notification.
					BusProvider.getInstance().post(jPushTable);

				} else if (TextUtils.equals(msgType, "IM_REPLY")) {
					// Replies are not stored in any table here.
					FeedBackTable feed = new FeedBackTable();
					// feed is com.torlatec.ironking.model.FeedBackTable, a different class from
					// the db row class of the same name.
					feed.setUserType(2);
					feed.setMsgType(1);
					feed.setMsgInfo(message);
					// 反馈页面在前台时发出事件更新UI，否则发送通知
					boolean isRunning = BaseApplication.isActivityRunningTop("com.torlatec.ironking.ui.activity.FeedBackActivity");

					if (isRunning) {
						BusProvider.getInstance().post(feed);
					} else {
						sendNotification(context, feed);
					}

				}
			}
		}
	}

	/**
	 * Returns null for a null or empty string, and also when JSON parsing throws, which is caught
	 * and printed. Callers treat null as having no extra.
	 */
	private JSONObject parseExtra(String extra) {
		JSONObject object = null;
		try {
			if (!TextUtils.isEmpty(extra)) {
				object = new JSONObject(extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;

	}

	// 发送通知
	private void sendNotification(Context context, FeedBackTable feedBackTable) {
		// Every feedback notification uses request code 0, so they all share one PendingIntent to
		// FeedBackActivity, which FLAG_UPDATE_CURRENT refreshes each time.
		Intent intent = new Intent(context, FeedBackActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// When the keys were never written, the defaults are vibration on, sound off and quiet
		// hours on.
		boolean isVibration = PreferenceUtils.getBoolean(context, "isVibration", true);
		boolean isVoice = PreferenceUtils.getBoolean(context, "isVoice", false);
		boolean isAnti = PreferenceUtils.getBoolean(context, "isAnti", true);

		if (isAnti) {
			String start = "22:00";
			String end = "7:00";
			// Times are parsed with hours and minutes only, so all three land on the same
			// reference day and compare by time of day. At 23:10 now is after 22:00 and the method
			// returns; at 06:30 it is before 7:00 and returns; at 12:00 neither holds and the
			// notification goes out.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String now = sdf.format(new Date());

			try {
				Date nowDate = sdf.parse(now);
				Date beginTime = sdf.parse(start);
				Date endTime = sdf.parse(end);
				// 免打扰时段跨越午夜
				if ((nowDate.after(beginTime)) || nowDate.before(endTime)) {
					return;
				}
			} catch (ParseException e) {
				// If parsing fails, the quiet-hours check is skipped and the notification is still
				// sent.
				e.printStackTrace();
			}
		}

		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle("客服通知");
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(context.getApplicationInfo().icon);
		mBuilder.setContentIntent(pendingIntent);
		Notification notification = mBuilder.build();
		// The flags are OR-ed into defaults after build(), which adds vibration or sound without
		// clearing any defaults already set.
		if (isVibration) {
			LogUtils.d("开启了震动");
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (isVoice) {
			LogUtils.d("开启了声音");
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		notifyId++;
		mNotifyManager.notify(notifyId, notification);
	}

	private void sendNotification(Context context, JPushTable jPushTable) {

		// The alarm travels as a Serializable under the key "jpushTable". A tap opens MainActivity
		// with NOTIFY_ACTION and that alarm attached.
		Bundle bundle = new Bundle();
		bundle.putSerializable("jpushTable", jPushTable);

		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(NOTIFY_ACTION);
		intent.putExtras(bundle);

		// The request code is the id this alarm's notification gets below, so each notification
		// keeps its own PendingIntent and alarm, and FLAG_UPDATE_CURRENT replaces no other's.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		boolean isVibration = PreferenceUtils.getBoolean(context, "isVibration", true);
		boolean isVoice = PreferenceUtils.getBoolean(context, "isVoice", false);
		boolean isAnti = PreferenceUtils.getBoolean(context, "isAnti", true);

		if (isAnti) {
			String start = "22:00";
			String end = "07:00";
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String now = sdf.format(new Date());

			try {
				Date nowDate = sdf.parse(now);
				Date beginTime = sdf.parse(start);
				Date endTime = sdf.parse(end);
				// Unlike the feedback path, these checks include the boundaries: at exactly 22:00
				// or 07:00 the difference is 0 and the method returns. 23:10 returns at the first
				// test, 06:30 at the second, and 12:00 passes both.
				if ((nowDate.getTime() - beginTime.getTime() >= 0)) {
					return;
				}
				if ((nowDate.getTime() - endTime.getTime() <= 0)) {
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(jPushTable.getTitle());
		mBuilder.setContentText(jPushTable.getMsg());
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(context.getApplicationInfo().icon);
		mBuilder.setContentIntent(pendingIntent);
		Notification notification = mBuilder.build();
		if (isVibration) {
			LogUtils.d("开启了震动");
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (isVoice) {
			LogUtils.d("开启了声音");
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		notifyId++;
		mNotifyManager.notify(notifyId, notification);

	}

	/**
	 * Builds a log string with one "key:..., value:..." line per extra, reading the notification
	 * id as an int and the connection change as a boolean. The JSON extra is expanded to one line
	 * per inner key, and an empty extra adds nothing.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					LogUtils.d("This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					LogUtils.d("Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
