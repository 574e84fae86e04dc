/*
 * Abstract base for screens. onCreate sets the layout given by onCreateResource, injects annotated
 * views, registers on the event bus and then calls initView, while onDestroy unregisters. Each
 * activity keeps one loading dialog under the fragment tag "dialog", shown and closed through
 * showLoadingDialog and dismissLoadingDialog. Every VolleyError posted on the bus reaches this
 * subscriber, which closes the dialog and shows a toast chosen by the error's class.
 */
package com.torlatec.ironking.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.dialog.LoadingDialogFragment;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.volley.NetworkError;
import com.torlatec.framework.volley.ParseError;
import com.torlatec.framework.volley.ServerError;
import com.torlatec.framework.volley.TimeoutError;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.ironking.R;

import org.greenrobot.eventbus.Subscribe;

abstract public class BaseActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate, so it is null before then.
     */
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewUtils.inject, which looks up the annotated views
        // inside it.
        super.setContentView(onCreateResource());
        mContext = this;
        ViewUtils.inject(this);
        // Registered before initView, so a request started there can already deliver its error
        // event here.
        BusProvider.getInstance().register(this);
        initView(savedInstanceState);
    }

    /**
     * 初始化关联View
     */
    public abstract void initView(Bundle savedInstanceState);

    /**
     * 实例化子类，返回view的id
     *
     * @return viewId : 当前Activity使用布局的资源Id
     */
    public abstract int onCreateResource();

    /**
     * Each activity holds its own loading dialog, so none outlives its activity; BaseFragment keeps
     * its own.
     */
    private LoadingDialogFragment dialogFragment;

    /**
     * Removes any fragment tagged "dialog" and shows the held dialog in the same transaction. msg
     * only matters when a new instance is built, so while one is held a later call keeps the old
     * text. If the held dialog is already added, nothing is committed, so the removal does not
     * apply either. Exceptions are printed and logged, never thrown to the caller.
     */
    public void showLoadingDialog(String msg) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag("dialog");
            if (fragment != null) {
                ft.remove(fragment);
            }
            if (dialogFragment == null) {
                dialogFragment = LoadingDialogFragment.newInstance(msg);
            }
            if (!dialogFragment.isAdded()) {
                dialogFragment.show(ft, "dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("显示loading dialog 异常");
        }

    }

    /**
     * Can be called when no dialog is showing; it then only clears the field.
     */
    public void dismissLoadingDialog() {
        // After a rotation the manager restores the dialog as a new instance under its tag.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialogFragment == null && restored instanceof LoadingDialogFragment) {
            dialogFragment = (LoadingDialogFragment) restored;
        }
        // show() hands the dialog its manager at once, so one whose show has not run yet goes too.
        if (dialogFragment != null && dialogFragment.getFragmentManager() != null) {
            dialogFragment.dismiss();
        }
        // Cleared either way, so the next show builds a fresh instance with the new message.
        dialogFragment = null;
    }

    /**
     * 隐藏键盘
     *
     * @param view
     */
    public void hideKeyboard(View view) {
        // Uses the view's window token, so the view must belong to this activity's window. Flag 0
        // adds no extra conditions on hiding.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the bus stops calling a destroyed activity.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * 全局异常，子类统一处理
     *
     * @param volleyError
     */
    @Subscribe
    public void onEventMainTread(VolleyError volleyError) {
        // No threadMode is given, so EventBus calls this on the posting thread. Every registered
        // activity and fragment receives the same error, and each one closes its own dialog.
        dismissLoadingDialog();
        // Network and timeout errors get the network message, and parse and server errors get the
        // server message. Any other error shows its own getMessage text.
        if (volleyError instanceof NetworkError || volleyError instanceof TimeoutError) {
            ToastUtils.showToast(this, R.string.error_network_msg);
        } else if (volleyError instanceof ParseError || volleyError instanceof ServerError) {
            ToastUtils.showToast(this, R.string.error_server_msg);
        } else {
            ToastUtils.showToast(this, volleyError.getMessage());
        }
    }
}
