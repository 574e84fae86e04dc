/*
 * Lets the user switch four message-push preferences: push itself, vibration, voice and
 * anti-harassment. Each is stored as a boolean under its own key through PreferenceUtils. initView
 * first calls setIsOpened, which reads the saved values into the four flags and paints the toggle
 * images, and then wires the four rows to the shared onClick. Each click flips one flag, repaints
 * its toggle and writes the new value back at once, so the store and the screen stay in step. The
 * push flag also shows or hides mViewsLlayout.
 */
package com.torlatec.ironking.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.framework.utils.PreferenceUtils;
import com.torlatec.ironking.R;
import com.torlatec.ironking.ui.BaseActivity;

/**
 * 消息推送<br/>
 */
public class JpushSetActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;
    @ViewInject(R.id.rlayout_push)
    RelativeLayout mPushRlayout;
    @ViewInject(R.id.img_push)
    ImageView mPushImg;
    @ViewInject(R.id.llayout_views)
    LinearLayout mViewsLlayout;
    @ViewInject(R.id.rlayout_vibration)
    RelativeLayout mVibrationRlayout;
    @ViewInject(R.id.img_vibration)
    ImageView mVibrationImg;
    @ViewInject(R.id.rlayout_voice)
    RelativeLayout mVoiceRlayout;
    @ViewInject(R.id.img_voice)
    ImageView mVoiceImg;
    @ViewInject(R.id.rlayout_anti_harass)
    RelativeLayout mAntiRlayout;
    @ViewInject(R.id.img_anti_harass)
    ImageView mAntiImg;
    /**
     * In-memory copies of the saved preferences; onClick flips these instead of re-reading
     * storage, so they must be loaded before any row can be tapped.
     */
    boolean isVibration;
    boolean isMsgPush;
    boolean isVoice;
    boolean isAnti;

    @Override
    public int onCreateResource() {
        return R.layout.activity_jpushset;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mActionBar.setActionbarTitle("消息推送");
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }));
        // Loads the flags before the click listeners are set, so the first tap flips the stored
        // value rather than the field's default of false.
        setIsOpened();

        mVibrationRlayout.setOnClickListener(this);
        mPushRlayout.setOnClickListener(this);
        mVoiceRlayout.setOnClickListener(this);
        mAntiRlayout.setOnClickListener(this);
    }

    /**
     * Defaults differ per key: push, vibration and anti-harassment count as on when never saved,
     * voice as off, so a fresh install shows three checked toggles and one unchecked.
     */
    private void setIsOpened() {
        isMsgPush = PreferenceUtils.getBoolean(mContext, "isMsgPush", true);
        // With push off, mViewsLlayout stays gone, matching what onClick does when the push row is
        // switched off.
        if (isMsgPush) {
            mPushImg.setImageResource(R.mipmap.toggle_btn_checked);
            mViewsLlayout.setVisibility(View.VISIBLE);
        } else {
            mPushImg.setImageResource(R.mipmap.toggle_btn_unchecked);
            mViewsLlayout.setVisibility(View.GONE);
        }
        isVibration = PreferenceUtils.getBoolean(mContext, "isVibration", true);
        if (isVibration) {
            mVibrationImg.setImageResource(R.mipmap.toggle_btn_checked);
        } else {
            mVibrationImg.setImageResource(R.mipmap.toggle_btn_unchecked);
        }
        isVoice = PreferenceUtils.getBoolean(mContext, "isVoice", false);
        if (isVoice) {
            mVoiceImg.setImageResource(R.mipmap.toggle_btn_checked);
        } else {
            mVoiceImg.setImageResource(R.mipmap.toggle_btn_unchecked);
        }
        isAnti = PreferenceUtils.getBoolean(mContext, "isAnti", true);
        if (isAnti) {
            mAntiImg.setImageResource(R.mipmap.toggle_btn_checked);
        } else {
            mAntiImg.setImageResource(R.mipmap.toggle_btn_unchecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case flips its flag, repaints from the new value and persists it; e.g. a saved
        // isVoice of false becomes true, shows toggle_btn_checked and stores true under "isVoice".
        switch (v.getId()) {
            case R.id.rlayout_push:
                isMsgPush = !isMsgPush;
                if (isMsgPush) {
                    mPushImg.setImageResource(R.mipmap.toggle_btn_checked);
                    mViewsLlayout.setVisibility(View.VISIBLE);
                } else {
                    mPushImg.setImageResource(R.mipmap.toggle_btn_unchecked);
                    mViewsLlayout.setVisibility(View.GONE);
                }
                // Only the push key is written here; the other three keep their saved values while
                // mViewsLlayout is hidden, so turning push back on shows them as they were.
                PreferenceUtils.putBoolean(mContext, "isMsgPush", isMsgPush);
                break;
            case R.id.rlayout_vibration:
                isVibration = !isVibration;
                if (isVibration) {
                    mVibrationImg.setImageResource(R.mipmap.toggle_btn_checked);
                } else {
                    mVibrationImg.setImageResource(R.mipmap.toggle_btn_unchecked);
                }
                PreferenceUtils.putBoolean(mContext, "isVibration", isVibration);
                break;
            case R.id.rlayout_voice:
                isVoice = !isVoice;
                if (isVoice) {
                    mVoiceImg.setImageResource(R.mipmap.toggle_btn_checked);
                } else {
                    mVoiceImg.setImageResource(R.mipmap.toggle_btn_unchecked);
                }
                PreferenceUtils.putBoolean(mContext, "isVoice", isVoice);
                break;
            case R.id.rlayout_anti_harass:
                isAnti = !isAnti;
                if (isAnti) {
                    mAntiImg.setImageResource(R.mipmap.toggle_btn_checked);
                } else {
                    mAntiImg.setImageResource(R.mipmap.toggle_btn_unchecked);
                }
                PreferenceUtils.putBoolean(mContext, "isAnti", isAnti);
                break;
            // Clicks from any view other than the four rows change nothing.
            default:
                break;
        }
    }
}
