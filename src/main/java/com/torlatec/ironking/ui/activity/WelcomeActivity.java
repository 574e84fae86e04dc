/*
 * Splash screen that counts down from 3 on the skip label and then sends the user to MainActivity
 * or LoginActivity, depending on the stored login state. A Timer thread posts each count to
 * mHandler, so label updates and navigation run on the thread that created the handler, which is
 * the activity's main thread. The isSkiped flag makes autoLogin run once, whether the countdown
 * reaches 0 or the user taps skip first.
 */
package com.torlatec.ironking.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.ui.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {

    @ViewInject(R.id.txt_skip)
    private TextView mSkipTxt;


    /**
     * Set by whichever comes first, skip() or the zero tick, and it blocks the other.
     */
    private boolean isSkiped = false;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Decremented only on the Timer thread, once per tick, so the ticks send 3, 2, 1, 0 in that
     * order.
     */
    private int secondsLeft = 3;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The tick that sends 0 arrives about 3.2s after start and triggers login unless skip
            // or an earlier tick already ran.
            if (msg.what <= 0) {
                if (!isSkiped) {
                    isSkiped = true;
                    autoLogin();
                    timer.cancel();
                    timerTask.cancel();
                }
            } else {
                update(msg.what);
            }
        }
    };

    @Override
    public int onCreateResource() {
        return R.layout.activity_welcome;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        timer = new Timer();
        timerTask = new LauncherTimerTask();
        // 开始定时器，200ms后启动timerTask，每隔1秒执行一次
        timer.schedule(timerTask, 200, 1000);

    }

    private void autoLogin() {
        // The main screen opens only when auto-login is enabled and a session exists; in both
        // branches finish() removes the splash from the back stack.
        if (LoginManager.getInstance().isAlwaysLogined() && LoginManager.getInstance().isLogin()) {
            startActivity(new Intent(mContext, MainActivity.class));
            finish();
        } else {
            startActivity(new Intent(mContext, LoginActivity.class));
            finish();
        }
    }

    public void clickSkip(View view) {
        skip();
    }
    private void skip(){
        if(!isSkiped) {
            isSkiped=true;
            timer.cancel();
            timerTask.cancel();
            autoLogin();
        }
    }

    private void update(int time) {
        // time is always positive here, so a value of 2 shows "跳过(2s)".
        mSkipTxt.setText("跳过(" + Math.abs(time) + "s)");
    }

    private class LauncherTimerTask extends TimerTask {

        @Override
        public void run() {
            if(null != mHandler) {
                // The post-decrement sends the current value and then lowers it, so the first tick
                // sends 3.
                mHandler.sendEmptyMessage(secondsLeft--);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks if the activity is destroyed before the countdown ends.
        timer.cancel();
        timerTask.cancel();
        super.onDestroy();
    }
}
