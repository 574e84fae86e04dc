/*
 * Settings screen that shows the app version, the account names stored in preferences, the image
 * cache size and a site logo, and sends each row tap to an activity or an action. A Picasso
 * instance using CookieImageDownloader is built in initView and shut down in onDestroyView, so it
 * lives as long as the view. Clearing the cache and logging out ask for confirmation through
 * CommonDialogFragment first. The version check and the logout finish through the versionCallBack
 * and logoutCallBack fields, which VersionManager and LoginManager call when their work completes.
 */
package com.torlatec.ironking.ui.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.squareup.picasso.Picasso;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.dialog.CommonDialogFragment;
import com.torlatec.framework.update.UpdateAgent;
import com.torlatec.framework.update.UpdateResponse;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.bizz.VersionManager;
import com.torlatec.ironking.model.SiteModel;
import com.torlatec.ironking.response.LoginResonse;
import com.torlatec.ironking.ui.BaseApplication;
import com.torlatec.ironking.ui.BaseFragment;
import com.torlatec.ironking.ui.activity.FeedBackActivity;
import com.torlatec.ironking.ui.activity.HelpActivity;
import com.torlatec.ironking.ui.activity.JpushSetActivity;
import com.torlatec.ironking.ui.activity.LoginActivity;
import com.torlatec.ironking.ui.activity.ValveActivity;
import com.torlatec.ironking.util.BitmapZipUtils.BitmapHelper;
import com.torlatec.ironking.util.BitmapZipUtils.DataCleanManager;
import com.torlatec.ironking.util.CookieImageDownloader;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;
    @ViewInject(R.id.rlayout_setting_jpush)
    RelativeLayout mJpushRlayout;
    @ViewInject(R.id.rlayout_setting_clear)
    RelativeLayout mClearRlayout;
    @ViewInject(R.id.rlayout_setting_version)
    RelativeLayout mVersionRlayout;
    @ViewInject(R.id.rlayout_help)
    RelativeLayout mHelpRlayout;
    @ViewInject(R.id.rlayout_feedback)
    RelativeLayout mFeedBackRlayout;
    @ViewInject(R.id.btn_setting_logout)
    Button mLogoutBtn;
    @ViewInject(R.id.txt_setting_version)
    TextView mVersionTxt;
    @ViewInject(R.id.txt_ache_value)
    private TextView mCacheValueTxt;
    /**
     * 公司名称
     */
    @ViewInject(R.id.txt_companyname)
    TextView mCompanyNameTxt;
    /**
     * 用户名
     */
    @ViewInject(R.id.txt_username)
    TextView mUserNameTxt;
    /**
     * 早期告警
     */
    @ViewInject(R.id.rlayout_setting_earlywarn)
    RelativeLayout mWarnRlayout;

    @ViewInject(R.id.img_logo)
    private ImageView mUserLogoIcon;

    /**
     * Cache size in megabytes, read once in initView, shown in the clear dialog and reset to 0
     * after clearing.
     */
    private double cacheSize;
    private Picasso picasso;

    @Override
    public int onCreateResource() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onDestroyView() {
        // The loader built with this view goes with it.
        picasso.shutdown();
        super.onDestroyView();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // onDestroyView calls shutdown on this field, so initView must run before the view is
        // destroyed.
        picasso = new Picasso.Builder(mContext).downloader(new CookieImageDownloader(mContext)).build();
        mActionBar.setActionbarTitle("设置");
        mVersionTxt.setText("V" + BaseApplication.getVersion());
        // Both texts come from preferences; a missing key shows an empty name.
        mCompanyNameTxt.setText(PreferenceUtils.getString(mContext, "realname", ""));
        mUserNameTxt.setText("用户名:" + PreferenceUtils.getString(mContext, "username", ""));

        cacheSize = BitmapHelper.getAccurateDirSize(getContext());
        // A zero size leaves the text as the layout set it, and the clear dialog then reports
        // 0.0M.
        if (cacheSize > 0.000)
            mCacheValueTxt.setText("" + cacheSize + "M");

        mJpushRlayout.setOnClickListener(this);
        mWarnRlayout.setOnClickListener(this);
        mHelpRlayout.setOnClickListener(this);
        mClearRlayout.setOnClickListener(this);
        mVersionRlayout.setOnClickListener(this);
        mFeedBackRlayout.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);

        // The logo address is built from a fixed prefix and the site domain, which appears both in
        // the host and in the file name.
        LoginResonse userInfo = LoginManager.getInstance().getUserInfo();
        StringBuffer buffer = new StringBuffer("https://manage.");
        if (userInfo != null) {
            SiteModel siteModel = userInfo.getSite();
            buffer.append(siteModel.getDomain());
            buffer.append("/images/desktop/");
            buffer.append(siteModel.getDomain());
            buffer.append(".start.png");
            LogUtils.d("path = " + buffer.toString());
            // If the download fails Picasso shows the launcher icon; with no user info that icon
            // is set directly.
            picasso.load(buffer.toString()).error(R.mipmap.ic_launcher).into(mUserLogoIcon);
        } else {
            mUserLogoIcon.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_setting_earlywarn:
                startActivity(new Intent(mContext, ValveActivity.class));
                break;
            case R.id.rlayout_setting_jpush:
                startActivity(new Intent(mContext, JpushSetActivity.class));
                break;
            case R.id.rlayout_setting_clear:
                clear();
                break;
            case R.id.rlayout_setting_version:
                // The answer arrives later in versionCallBack, which decides between the update
                // dialog and the up-to-date toast.
                VersionManager.getInstance().getVersion(versionCallBack);
                break;
            case R.id.rlayout_help:
                startActivity(new Intent(mContext, HelpActivity.class));
                break;
            case R.id.rlayout_feedback:
                startActivity(new Intent(mContext, FeedBackActivity.class));
                break;
            case R.id.btn_setting_logout:
                logout();
                break;
        }
    }

    /**
     * 清理缓存
     */
    private void clear() {
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance("提示", "确认清理" + cacheSize + "M缓存？", new String[]{"确认", "取消"});
        dialogFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading dialog covers the cleanup calls below, which run on this thread
                // before the delay starts.
                showLoadingDialog("正在清除缓存...");
                DataCleanManager.cleanInternalCache(getContext());
                DataCleanManager.cleanFiles(getContext());
                // new Handler() binds to the calling thread's looper, here the main thread since
                // this runs from a click, so the runnable can touch views; it closes the loading
                // dialog after a one-second delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Zeroing the field makes a later clear dialog show 0 until the view is
                        // rebuilt.
                        cacheSize = 0;
                        ToastUtils.showToast(mContext, "清除完成");
                        mCacheValueTxt.setText("");
                        dismissLoadingDialog();
                    }
                }, 1000);
            }
        });
        dialogFragment.show(getFragmentManager(), "dialog");

    }

    /**
     * 退出登录
     */
    private void logout() {
        CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance("提示", "确认退出当前登录吗？", new String[]{"确认", "取消"});
        dialogFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Local logout runs only through logoutCallBack, after LoginManager reports completion.
                // Its result object is ignored.
                LoginManager.getInstance().logout(logoutCallBack);
            }
        });
        dialogFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * 更新app回调
     */
    private CallBack<UpdateResponse> versionCallBack = new CallBack<UpdateResponse>() {
        @Override
        public void callBack(UpdateResponse response) {
            if (!TextUtils.isEmpty(response.getVersion())) {
                //跟当前版本号做比较
                String localVersion = BaseApplication.getVersion();
                // Compared part by part as numbers, so "1.10" is newer than "1.9". An empty server
                // version gives no dialog and no toast.
                if (BaseApplication.compareVersion(response.getVersion(), localVersion) > 0) {
                    new UpdateAgent(mContext).showUpdateDialog(response);
                } else {
                    ToastUtils.showToast(mContext, "您已经更新到最新版本了");
                }
            }
        }
    };
    /**
     * 退出登陆回调
     */
    private CallBack logoutCallBack = new CallBack() {
        @Override
        public void callBack(Object o) {
            // Local login state is handled before any navigation, then cancelAll removes every
            // notification this app has posted.
            LoginManager.getInstance().handleExpire();
            //处理退出操作
            NotificationManager mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.cancelAll();
            // Opens the login screen and finishes the host; the cast requires mContext to be the
            // hosting Activity.
            startActivity(new Intent(mContext, LoginActivity.class));
            ((Activity) mContext).finish();
        }
    };
}
