/*
 * Application entry point that keeps itself in a static context and sets up push, networking and
 * the local database at start. It also hands two keep-alive process configurations to the
 * DaemonApplication base. The static helpers read the app version, compare version strings, read
 * the device id and test whether a given activity of this package is on top. All of them go
 * through mContext, so they work only after onCreate has run.
 */
package com.torlatec.ironking.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.PushService;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.util.PreferencesCookieStore;
import com.marswin89.marsdaemon.DaemonApplication;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.torlatec.framework.manager.DBManager;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.ironking.db.JPushTable;
import com.torlatec.ironking.jpush.AssistReceiver;
import com.torlatec.ironking.jpush.AssistService;
import com.torlatec.ironking.jpush.DaemonReceiver;

import java.util.List;

public class BaseApplication extends DaemonApplication {

    /**
     * Static so the helpers below need no instance; it is assigned first in onCreate.
     */
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        //jpush 初始化
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        RequestManager.init(this);
        HttpUtils http = new HttpUtils();
        http.configCookieStore(new PreferencesCookieStore(mContext));
        // Opens the database db_ironking at version 1 with JPushTable as its only table class; the
        // last argument is passed as null.
        DBManager.getInstance().initialization(mContext, "db_ironking", 1, new Class[]{
                JPushTable.class}, null);
    }

    @Override
    protected DaemonConfigurations getDaemonConfigurations() {
        // Each configuration names a process, a service and a receiver. The classes are given by
        // canonical name, so renaming them keeps these strings in step.
        DaemonConfigurations.DaemonConfiguration daemonConfiguration = new DaemonConfigurations.DaemonConfiguration(
                "com.torlatec.ironking:ironkingProcessDaemon",
                PushService.class.getCanonicalName(),
                DaemonReceiver.class.getCanonicalName());
        DaemonConfigurations.DaemonConfiguration assistConfiguration = new DaemonConfigurations.DaemonConfiguration(
                "com.torlatec.ironking:ironkingProcessAssist",
                AssistService.class.getCanonicalName(),
                AssistReceiver.class.getCanonicalName());

        // The first configuration runs PushService in the daemon process, and the second runs
        // AssistService in the assist process.
        return new DaemonConfigurations(daemonConfiguration, assistConfiguration);
    }

    public static String getVersion() {
        PackageInfo packageInfo = null;
        try {
            // Looks up this package with flags 0 and returns its versionName.
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo.versionName;
    }

    /**
     * 版本号逐段比较，数字段按数值比较，如 "1.10" 新于 "1.9"；缺少的段按 0 计
     *
     * @return 大于 0 表示 version 较新
     */
    public static int compareVersion(String version, String other) {
        // split drops trailing empty segments, so "1.2." compares as "1.2". An empty string gives
        // one empty segment, which is compared as text.
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            String part = i < parts.length ? parts[i] : "0", otherPart = i < otherParts.length ? otherParts[i] : "0";
            // Segments are compared as numbers only when both are 1 to 18 digits, which always fit
            // in a long. Otherwise the text is compared ignoring case: "10" against "9a" is
            // negative, because '1' sorts before '9'.
            int result = part.matches("\\d{1,18}") && otherPart.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(part), Long.parseLong(otherPart)) : part.compareToIgnoreCase(otherPart);
            // The first differing segment decides. Long.compare returns -1, 0 or 1, but text
            // comparison can return other magnitudes, so only the sign carries meaning.
            if (result != 0) {
                return result;
            }
        }
        // Reached when every segment matches, counting padded ones: "2.0.0" against "2" gives 0.
        return 0;
    }

    /**
     * 获取设备号
     *
     * @return IMEI
     */

    public static String getImei() {
        // getDeviceId needs the phone-state permission and can return null where no device id is
        // available.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * 判断某个界面是否在前台
     *
     * @param className 某个界面名称
     */
    public static boolean isActivityRunningTop(String className) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just the most recent task, so only that task's top activity is checked.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo info : list) {
            // Both this app's package and the fully qualified class name must match the top
            // activity.
            if (TextUtils.equals(mContext.getPackageName(), info.topActivity.getPackageName())
                    && TextUtils.equals(className, info.topActivity.getClassName())) {
                return true;
            }
        }

        // Also the result when the task list is empty.
        return false;
    }
}
