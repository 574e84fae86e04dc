/*
 * Abstract base for fragments. onCreate captures the host activity and registers on the event bus,
 * onCreateView inflates the layout from onCreateResource and injects views into it, onViewCreated
 * then calls initView, and onDestroy unregisters. Its loading dialog lives in the host activity's
 * fragment manager under the same "dialog" tag that BaseActivity uses, so a show from either side
 * replaces the other's tagged dialog. VolleyError events are handled as in BaseActivity, closing
 * this fragment's dialog and toasting through the host.
 */
package com.torlatec.ironking.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

abstract public class BaseFragment extends Fragment {

    /**
     * Host activity captured in onCreate. The dialog methods cast it to FragmentActivity, so the
     * host must be one.
     */
    public Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Registered from onCreate to onDestroy, so events still arrive while the view is
        // destroyed and rebuilt, as on the back stack.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(onCreateResource(), container, false);
        // Injects from the inflated view directly, since getView() is still null at this point.
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the injection in onCreateView, so injected fields are ready inside initView.
        initView(savedInstanceState);
    }

    /**
     * 实例化子类，返回view的id
     *
     * @return viewId : 当前Fragment使用布局的资源Id
     */
    public abstract int onCreateResource();

    /**
     * 初始化关联View
     */
    public abstract void initView(Bundle savedInstanceState);


    /**
     * Each fragment holds its own loading dialog, separate from the one held by BaseActivity.
     */
    private LoadingDialogFragment dialogFragment;

    /**
     * Uses the activity's manager rather than the child manager, so the tag is shared with
     * BaseActivity. msg is used only when a new instance is built, and exceptions, including a
     * failed cast, are printed and logged.
     */
    public void showLoadingDialog(String msg) {
        try {
            FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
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
     * When this fragment holds no dialog, whatever LoadingDialogFragment holds the shared tag is
     * adopted and dismissed, including one shown by the host activity. Unlike in show, a failed
     * cast here is not caught.
     */
    public void dismissLoadingDialog() {
        // After a rotation the manager restores the dialog as a new instance under its tag.
        Fragment restored = ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialogFragment == null && restored instanceof LoadingDialogFragment) {
            dialogFragment = (LoadingDialogFragment) restored;
        }
        // show() hands the dialog its manager at once, so one whose show has not run yet goes too.
        if (dialogFragment != null && dialogFragment.getFragmentManager() != null) {
            dialogFragment.dismiss();
        }
        // Reset even when nothing was dismissed, so a later showLoadingDialog builds a new dialog
        // carrying its own msg.
        dialogFragment = null;
    }

    /**
     * 全局异常，子类统一处理
     *
     * @param volleyError
     */
    @Subscribe
    public void onEventMainTread(VolleyError volleyError) {
        // No threadMode is set, so this runs on the posting thread. The toast uses the captured
        // host, which is never cleared after the fragment detaches.
        dismissLoadingDialog();
        // Same mapping as in BaseActivity: network or timeout errors get one message, parse or
        // server errors another, and any other error shows its own message.
        if (volleyError instanceof NetworkError || volleyError instanceof TimeoutError) {
            ToastUtils.showToast(mContext, R.string.error_network_msg);
        } else if (volleyError instanceof ParseError || volleyError instanceof ServerError) {
            ToastUtils.showToast(mContext, R.string.error_server_msg);
        } else {
            ToastUtils.showToast(mContext, volleyError.getMessage());
        }
    }
}
