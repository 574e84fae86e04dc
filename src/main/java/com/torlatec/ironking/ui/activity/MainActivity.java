/*
 * Hosts the home screen: a bottom bar of three tabs whose fragments share the main_id_content
 * container. initView creates all three fragments but adds only SafeWarningFragment.
 * switchFragment later hides the current fragment and adds or shows the chosen one, so each
 * fragment keeps its state between switches. Event-bus handlers keep the unread badge in step with
 * the count from JPushDao. initView also sets the push tag and alias for the signed-in user and
 * asks VersionManager whether a newer version exists. Back must be pressed twice within two
 * seconds to leave.
 */
package com.torlatec.ironking.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.update.UpdateAgent;
import com.torlatec.framework.update.UpdateConfig;
import com.torlatec.framework.update.UpdateResponse;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.bizz.VersionManager;
import com.torlatec.ironking.db.JPushTable;
import com.torlatec.ironking.db.dao.JPushDao;
import com.torlatec.ironking.event.EditEvent;
import com.torlatec.ironking.event.SwitchEvent;
import com.torlatec.ironking.event.UpdateUnReadMessageCountEvent;
import com.torlatec.ironking.jpush.JpushTagAliasManager;
import com.torlatec.ironking.ui.BaseActivity;
import com.torlatec.ironking.ui.BaseApplication;
import com.torlatec.ironking.ui.fragment.SafeWarningFragment;
import com.torlatec.ironking.ui.fragment.SettingFragment;
import com.torlatec.ironking.ui.fragment.StatisticsFragment;

import org.greenrobot.eventbus.Subscribe;

/**
 * 首页<br/>
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.flayout_safe)
    FrameLayout mTabSafeLlayout;
    @ViewInject(R.id.llayout_statistics)
    LinearLayout mTabStatisLlayout;
    @ViewInject(R.id.llayout_setting)
    LinearLayout mTabSettingLlayout;
    @ViewInject(R.id.img_safe)
    ImageView mSafeImg;
    @ViewInject(R.id.img_statistics)
    ImageView mStatisImg;
    @ViewInject(R.id.img_setting)
    ImageView mSettingImg;
    @ViewInject(R.id.txt_safe)
    TextView mSafeTxt;
    @ViewInject(R.id.txt_statistics)
    TextView mStatisTxt;
    @ViewInject(R.id.txt_setting)
    TextView mSettingTxt;
    @ViewInject(R.id.ll_all)
    public LinearLayout mAllLlayout;
    @ViewInject(R.id.txt_unread)
    TextView mUnreadTxt;
    /**
     * Tracks the visible fragment; switchFragment compares against it to skip redundant
     * transactions and hides it before showing another.
     */
    private Fragment mCurrentFragment;
    private SafeWarningFragment safeFragment;
    private StatisticsFragment statisticsFragment;
    private SettingFragment settingFragment;
    /**
     * Time of the last back press that showed the exit toast, in milliseconds; starting at 0 means
     * the first press always warns.
     */
    private long firstTime = 0;

    @Override
    public int onCreateResource() {
        return R.layout.activity_main;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mTabSafeLlayout.setOnClickListener(this);
        mTabStatisLlayout.setOnClickListener(this);
        mTabSettingLlayout.setOnClickListener(this);

        //加载安全预警Fragment
        safeFragment = new SafeWarningFragment();
        statisticsFragment = new StatisticsFragment();
        settingFragment = new SettingFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Only the first tab is added up front; the other two are added to the container by
        // switchFragment on their first visit.
        fragmentTransaction.add(R.id.main_id_content, safeFragment);
        fragmentTransaction.show(safeFragment).commit();
        mCurrentFragment = safeFragment;
        // Index 0 highlights the safety tab to match the fragment just shown.
        updateTabStatus(0);

        //获取未读消息数
        checkUnreadMessageCount();

        //设置Tag和别名
        String username = LoginManager.getInstance().getUserName();
        // Uses the user name LoginManager reports for this session together with the device IMEI.
        JpushTagAliasManager.getInstance().setTagAndAlias(username, BaseApplication.getImei());

        // The reply arrives in versionCallBack, which decides whether to show the update dialog.
        VersionManager.getInstance().getVersion(versionCallBack);
    }

    /**
     * Index 0, 1 or 2 gives that tab its _h icon and txt_msg_time_color text and resets the other
     * two to normal; any other index changes nothing.
     */
    public void updateTabStatus(int index) {
        switch (index) {
            case 0:
                mSafeImg.setImageResource(R.mipmap.ic_tab_anquan_h);
                mSafeTxt.setTextColor(getResources().getColor(R.color.txt_msg_time_color));
                mStatisImg.setImageResource(R.mipmap.ic_tab_tongji);
                mStatisTxt.setTextColor(getResources().getColor(R.color.txt_bottom_color_normal));
                mSettingImg.setImageResource(R.mipmap.ic_tab_shezhi);
                mSettingTxt.setTextColor(getResources().getColor(R.color.txt_bottom_color_normal));
                break;
            case 1:
                mStatisImg.setImageResource(R.mipmap.ic_tab_tongji_h);
                mStatisTxt.setTextColor(getResources().getColor(R.color.txt_msg_time_color));
                mSafeImg.setImageResource(R.mipmap.ic_tab_anquan);
                mSafeTxt.setTextColor(getResources().getColor(R.color.txt_bottom_color_normal));
                mSettingImg.setImageResource(R.mipmap.ic_tab_shezhi);
                mSettingTxt.setTextColor(getResources().getColor(R.color.txt_bottom_color_normal));
                break;
            case 2:
                mSettingImg.setImageResource(R.mipmap.ic_tab_shezhi_h);
                mSettingTxt.setTextColor(getResources().getColor(R.color.txt_msg_time_color));
                mSafeImg.setImageResource(R.mipmap.ic_tab_anquan);
                mSafeTxt.setTextColor(getResources().getColor(R.color.txt_bottom_color_normal));
                mStatisImg.setImageResource(R.mipmap.ic_tab_tongji);
                mStatisTxt.setTextColor(getResources().getColor(R.color.txt_bottom_color_normal));
                break;
        }
    }

    /**
     * 真正切换Fragment
     */
    public void switchFragment(Fragment fragment) {
        // Reselecting the visible tab commits no transaction and only logs.
        if (mCurrentFragment != fragment) {
            LogUtils.d("mCurrentFragment != fragment");
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            if (mCurrentFragment != null) {
                transaction.hide(mCurrentFragment);
                LogUtils.d("hide mCurrentFragment");
            }
            // The first visit adds the fragment and later visits only show it, so it is never
            // added twice and keeps its state while hidden.
            if (!fragment.isAdded()) {
                transaction.add(R.id.main_id_content, fragment);
                transaction.commit();
                LogUtils.d("add fragment");
            } else {
                transaction.show(fragment).commit();
                LogUtils.d("show fragment");
            }
            mCurrentFragment = fragment;
        } else {
            LogUtils.d("mCurrentFragment == fragment");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flayout_safe:
                updateTabStatus(0);
                switchFragment(safeFragment);
                break;
            case R.id.llayout_statistics:
                updateTabStatus(1);
                switchFragment(statisticsFragment);
                break;
            case R.id.llayout_setting:
                updateTabStatus(2);
                switchFragment(settingFragment);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity brings the user back to the safety tab, then
        // posts SwitchEvent for any subscribers to react.
        updateTabStatus(0);
        switchFragment(safeFragment);
        //发送切换事件
        BusProvider.getInstance().post(new SwitchEvent());
    }

    /**
     * A JPushTable arriving on the bus means the stored messages changed, so the badge count is
     * read again from the database.
     */
    @Subscribe
    public void onEventMainThread(JPushTable event) {
        //更新未读消息数
        checkUnreadMessageCount();
    }

    @Subscribe
    public void onEventMainThread(EditEvent event) {
        // mAllLlayout is hidden while the event reports edit mode and shown again when it does
        // not.
        mAllLlayout.setVisibility(event.isEditable() ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void onEventMainThread(UpdateUnReadMessageCountEvent event) {
        checkUnreadMessageCount();
    }

    /**
     * 获取未读消息数
     */
    private void checkUnreadMessageCount() {
        // Counts unread rows for the current user name; e.g. 5 shows "5", 150 shows "99+", and 0
        // hides the badge.
        long unreadCount = JPushDao.getInstance().getNoReadCount(LoginManager.getInstance().getUserName());
        if (unreadCount > 0 && unreadCount <= 99) {
            mUnreadTxt.setVisibility(View.VISIBLE);
            mUnreadTxt.setText(String.valueOf(unreadCount));
        } else if (unreadCount > 99) {
            mUnreadTxt.setVisibility(View.VISIBLE);
            mUnreadTxt.setText("99+");
        } else if (unreadCount <= 0) {
            mUnreadTxt.setVisibility(View.GONE);
        }
    }

    /**
     * 手机返回键点击两次finish
     */
    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();
        // e.g. presses at 10000 ms and 11500 ms: the first is more than 2000 ms past firstTime 0,
        // so it toasts and stores 10000; the second is 1500 ms later and finishes the activity.
        if (secondTime - firstTime > 2000) {
            ToastUtils.showToast(mContext, "再按一次退出程序");
            firstTime = secondTime;
        } else {
            finish();
        }
    }

    /**
     * 版本检测回调函数
     */
    private CallBack<UpdateResponse> versionCallBack = new CallBack<UpdateResponse>() {
        @Override
        public void callBack(UpdateResponse response) {
            //版本号
            if (TextUtils.isEmpty(response.getVersion())) {
                return;
            }

            //当前版本号
            String localVersion = BaseApplication.getVersion();
            // Compared part by part as numbers: "1.10" is newer than "1.9".
            if (BaseApplication.compareVersion(response.getVersion(), localVersion) > 0) {

                // Reached only when the server version is strictly newer; an equal or older one
                // shows nothing.
                UpdateConfig config = new UpdateConfig();
                //仅当impose_update为"1"时强制更新
                config.setUpdateForce(TextUtils.equals(response.getImpose_update(), "1"));

                //直接显示升级对话框
                new UpdateAgent(mContext, config).showUpdateDialog(response);
            }
        }
    };
}
