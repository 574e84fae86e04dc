/*
 * Hosts two pages in a ViewPager, a message list at index 0 and the device grid at index 1, with a
 * tab header and an edit label. Tab taps, page swipes and SwitchEvent all go through the same
 * steps: updateEditStatus, updateTabStatus and setCurrentItem. Edit mode is coordinated over the
 * event bus: this fragment posts ViewEvent and EditEvent and also subscribes to ViewEvent to show
 * or hide its own edit label. Whether editing is offered on the message page depends on the stored
 * warning records for the logged-in user.
 */
package com.torlatec.ironking.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.db.JPushTable;
import com.torlatec.ironking.db.dao.JPushDao;
import com.torlatec.ironking.event.EditEvent;
import com.torlatec.ironking.event.SwitchEvent;
import com.torlatec.ironking.event.ViewEvent;
import com.torlatec.ironking.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class SafeWarningFragment extends BaseFragment implements
        View.OnClickListener, ViewPager.OnPageChangeListener {

    @ViewInject(R.id.llayout_msg)
    LinearLayout mMsgLlayout;
    @ViewInject(R.id.txt_msg)
    TextView mMsgTxt;
    @ViewInject(R.id.llayout_equip)
    LinearLayout mEquipLlayout;
    @ViewInject(R.id.txt_equip)
    TextView mEquipTxt;
    @ViewInject(R.id.txt_edit)
    public TextView mEditTxt;
    @ViewInject(R.id.view_pager)
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;

    @Override
    public int onCreateResource() {
        return R.layout.fragment_safewarning;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Marks the message tab as selected before the pager exists, so the header matches the
        // setCurrentItem(0) below.
        updateTabStatus(0);
        mEquipLlayout.setOnClickListener(this);
        mMsgLlayout.setOnClickListener(this);
        mEditTxt.setOnClickListener(this);

        // The page order fixes the indices used by updateTabStatus, updateEditStatus, onClick and
        // onPageSelected: 0 is messages and 1 is devices.
        List<Fragment> list = new ArrayList<>();
        list.add(new SafeWarningMessageFragment());
        list.add(new SafeWarningDeviceFragment());
        mAdapter = new PagerAdapter(getChildFragmentManager(), list);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);
        // With only two pages, a limit of 1 keeps both alive, so the device page is created along
        // with the message page and not on first visit.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Only 0 and 1 are handled; any other value leaves the header unchanged.
     */
    public void updateTabStatus(int tab) {
        switch (tab) {
            case 0:
                mEquipLlayout.setSelected(false);
                mMsgLlayout.setSelected(true);
                mMsgTxt.setTextColor(ContextCompat.getColor(mContext,
                        R.color.colorPrimary));
                mEquipTxt.setTextColor(ContextCompat.getColor(mContext,
                        R.color.white));
                break;
            case 1:
                mEquipLlayout.setSelected(true);
                mMsgLlayout.setSelected(false);
                mMsgTxt.setTextColor(ContextCompat
                        .getColor(mContext, R.color.white));
                mEquipTxt.setTextColor(ContextCompat.getColor(mContext,
                        R.color.colorPrimary));
                break;
        }
    }

    /**
     * Shows the edit label when the event says visible and removes it from layout (GONE)
     * otherwise.
     */
    @Subscribe
    public void onEventMainThread(ViewEvent event) {
        mEditTxt.setVisibility(event.isVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets to the message page and recomputes edit availability from the stored records.
     */
    @Subscribe
    public void onEventMainThread(SwitchEvent event) {
        updateEditStatus(0);
        updateTabStatus(0);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llayout_msg:
                updateEditStatus(0);
                updateTabStatus(0);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.llayout_equip:
                updateEditStatus(1);
                updateTabStatus(1);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.txt_edit:
                // The trimmed label text acts as the edit state. When it reads "编辑", editing
                // starts with EditEvent(true); any other text ends editing and restores "编辑".
                if (TextUtils.equals("编辑", mEditTxt.getText().toString().trim())) {
                    mEditTxt.setText("取消");
                    BusProvider.getInstance().post(new EditEvent(true));
                } else {
                    mEditTxt.setText("编辑");
                    BusProvider.getInstance().post(new EditEvent(false));
                }
                break;
        }
    }

    /**
     * Decides whether the edit label is offered on the given tab and announces it through
     * ViewEvent.
     */
    private void updateEditStatus(int tab) {
        switch (tab) {
            case 0:
                String username = LoginManager.getInstance().getUserName();
                List<JPushTable> list = JPushDao.getInstance().getWarnData(username);
                // A null or empty record list hides the label. The text is reset to "编辑" only when
                // records exist, so the label reappears out of edit mode.
                if (list != null && !list.isEmpty()) {
                    mEditTxt.setText("编辑");
                    BusProvider.getInstance().post(new ViewEvent(true));
                } else {
                    BusProvider.getInstance().post(new ViewEvent(false));
                }
                break;
            case 1:
                // The device page has no editing, so the label is hidden and any edit mode still
                // active on the message page is ended.
                BusProvider.getInstance().post(new ViewEvent(false));
                BusProvider.getInstance().post(new EditEvent(false));
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Mirrors onClick so that swiping and tapping a tab reach the same header, edit and page
     * state.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                updateEditStatus(0);
                updateTabStatus(0);
                mViewPager.setCurrentItem(0);
                break;
            case 1:
                updateEditStatus(1);
                updateTabStatus(1);
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves the fixed fragment list given at construction; positions follow list order.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> list;

        public PagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages rather than failing.
            return list == null ? 0 : list.size();
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }
    }
}
