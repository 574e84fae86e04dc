/*
 * Handles sign-in in two modes: a normal login with username and password, and an experience login
 * that reads no form input. Both click handlers first make sure READ_PHONE_STATE is granted on API
 * 23 and above. They ask with request code 1 or 2, and onRequestPermissionsResult resumes the
 * matching flow. Each flow shows a loading dialog and hands a callback to LoginManager. On success
 * the callback stores the account choices and names in preferences, opens MainActivity and closes
 * this screen. initView reads those same preferences back to prefill the form on the next visit.
 */
package com.torlatec.ironking.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.response.LoginResonse;
import com.torlatec.ironking.ui.BaseActivity;
import com.torlatec.ironking.ui.BaseApplication;
import com.torlatec.ironking.ui.widget.ClearEditText;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.edt_username)
    private ClearEditText mUserNameEdt;//用户名输入框
    @ViewInject(R.id.edt_password)
    private ClearEditText mPasswordEdt;//密码输入框
    /**
     * ImageViews used as checkboxes: the checked state is the view's selected flag, toggled by the
     * click handlers and read when the login callback saves preferences.
     */
    @ViewInject(R.id.remember_password_cbx)
    private ImageView mRememberPasswordCbx;//记住密码复选框
    @ViewInject(R.id.always_logined_cbx)
    private ImageView mAlwaysLoginedCbx;//自动登录复选框

    @Override
    public int onCreateResource() {
        return R.layout.activity_login;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        //设置用户名、密码默认值
        boolean isExpLogin = PreferenceUtils.getBoolean(this, "isExpLogin", false);//是否是体验登录
        String username = PreferenceUtils.getString(this, "username", "");
        String password = PreferenceUtils.getString(this, "password", "");

        // After an experience login, the form is left empty and both boxes unchecked. The stored
        // username then holds the experience account's login name, not what the user typed.
        if (isExpLogin) {
            return;
        }

        //设置复选框的选中状态
        if (PreferenceUtils.getBoolean(this, "isRememberPassword", false)) {
            mRememberPasswordCbx.setSelected(true);
            mUserNameEdt.setText(username);
            mPasswordEdt.setText(password);
        } else {
            // Without remember-password only the username is restored; a successful login with
            // that box unchecked has already removed any stored password.
            mUserNameEdt.setText(username);
        }

        if (PreferenceUtils.getBoolean(this, "isAlwaysLogined", false)) {
            mAlwaysLoginedCbx.setSelected(true);
        }
    }

    /**
     * 登录
     */
    public void clickLogin(View view) {
        // READ_PHONE_STATE is a runtime permission only from Android 6.0 (API 23); on older
        // versions it is granted at install, so login runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 routes the user's answer back to login in
                // onRequestPermissionsResult; nothing is sent until the user replies.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                login();
            }
        } else {
            login();
        }
    }

    /**
     * 登录
     */
    private void login() {
        String username = mUserNameEdt.getText().toString().trim();//登陆名
        String password = mPasswordEdt.getText().toString().trim();//密码
        String imei = BaseApplication.getImei();//登录设备号
        String version = BaseApplication.getVersion();//app版本号
        // The server's remember flag comes from the auto-login box, not the remember-password
        // box.
        boolean isAutoLogin = mAlwaysLoginedCbx.isSelected();

        // When validation fails nothing is sent and no dialog is shown; validate has already
        // toasted the reason.
        if (validate(username, password)) {

            showLoadingDialog("正在登录...");
            LoginManager.getInstance().login(username, password, imei, version, isAutoLogin, callBack);
        }
    }

    /**
     * 登录成功回调函数
     */
    private final CallBack<LoginResonse> callBack = new CallBack<LoginResonse>() {
        @Override
        public void callBack(LoginResonse response) {
            dismissLoadingDialog();

            // Clears the experience flag so the next initView prefills the form from the values
            // saved below.
            PreferenceUtils.putBoolean(mContext, "isExpLogin", false);
            //是否记住密码
            PreferenceUtils.putBoolean(mContext, "isRememberPassword", mRememberPasswordCbx.isSelected());

            //是否永久保持登录状态
            PreferenceUtils.putBoolean(mContext, "isAlwaysLogined", mAlwaysLoginedCbx.isSelected());

            //用户名
            PreferenceUtils.putString(mContext, "username", mUserNameEdt.getText().toString().trim());

            //真实姓名
            PreferenceUtils.putString(mContext, "realname", response.getUser().getRealName());

            // The password is kept only while remember-password is checked; otherwise any earlier
            // saved copy is removed, so unchecking the box and logging in again wipes it.
            if (mRememberPasswordCbx.isSelected()) {
                PreferenceUtils.putString(mContext, "password", mPasswordEdt.getText().toString().trim());
            } else {
                PreferenceUtils.remove(mContext, "password");
            }
            startActivity(new Intent(mContext, MainActivity.class));
            finish();
        }
    };

    /**
     * 点击记住密码的响应方法
     */
    public void clickRememberPassword(View view) {
        mRememberPasswordCbx.setSelected(!mRememberPasswordCbx.isSelected());
    }

    /**
     * 点击自动登录的响应方法
     */
    public void clickAlwaysLogined(View view) {
        // Auto-login pulls remember-password along: checking it checks remember-password, and
        // unchecking it unchecks it. clickRememberPassword alone never changes auto-login.
        mAlwaysLoginedCbx.setSelected(!mAlwaysLoginedCbx.isSelected());
        mRememberPasswordCbx.setSelected(mAlwaysLoginedCbx.isSelected());
    }

    /**
     * 校验用户名和密码
     */
    private boolean validate(String userName, String password) {
        // The username is checked first, so with both fields empty only the username toast
        // appears. The caller trims both values, so input of only spaces counts as empty.
        boolean isValid = false;
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(this, "用户名输入错误");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(this, "密码输入错误");
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 1 and 2 match the requests made in clickLogin and clickExpLogin. A denial or an
        // empty result array, as when the request is interrupted, leaves the screen unchanged and
        // shows no message.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                login();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                expLogin();
            }
        }
    }

    /**
     * 体验登录
     */
    public void clickExpLogin(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 2 sends the grant to expLogin rather than login.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
            } else {
                expLogin();
            }
        } else {
            expLogin();
        }
    }

    /**
     * 体验登录
     */
    private void expLogin() {
        // No form input is read or validated here; only the device number and app version go to
        // LoginManager.
        String imei = BaseApplication.getImei();//登录设备号
        String version = BaseApplication.getVersion();//app版本号
        showLoadingDialog("正在登录...");
        LoginManager.getInstance().expLogin(imei, version, callBackExpLogin);
    }

    /**
     * 体验登录成功回调函数
     */
    private final CallBack<LoginResonse> callBackExpLogin = new CallBack<LoginResonse>() {
        @Override
        public void callBack(LoginResonse response) {
            dismissLoadingDialog();
            // Marks the session as an experience login, which makes initView skip prefilling next
            // time. The remember and auto-login preferences are left as they were.
            PreferenceUtils.putBoolean(mContext, "isExpLogin", true);

            //用户名
            PreferenceUtils.putString(mContext, "username", response.getUser().getLoginName());

            //真实姓名
            PreferenceUtils.putString(mContext, "realname", response.getUser().getRealName());

            startActivity(new Intent(mContext, MainActivity.class));
            finish();
        }
    };
}
