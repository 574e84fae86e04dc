/*
 * Device-detail screen of the warning analysis. The terminal id and type from the launching intent
 * are sent through WarningManager. The response's category list fills a grid of current values and
 * a tabbed ViewPager with one SafeWarningGraphFragment per category. Network errors arrive in
 * onEventMainTread, which shows the empty view only if no categories were loaded. The help button
 * opens a one-button dialog.
 */
package com.torlatec.ironking.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.framework.dialog.CommonDialogFragment;
import com.torlatec.framework.utils.DecimalUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.widget.GlobalLoadAndEmptyView;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.WarningManager;
import com.torlatec.ironking.model.WarningCategoryModel;
import com.torlatec.ironking.model.WarningType;
import com.torlatec.ironking.response.AnalyzeWarningInfoResponse;
import com.torlatec.ironking.ui.BaseActivity;
import com.torlatec.ironking.ui.fragment.SafeWarningGraphFragment;
import com.torlatec.ironking.ui.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>用电分析——设备详情</p>
 */
public class SafeWarningDeviceInfoActivity extends BaseActivity {

    @ViewInject(R.id.actionbar)
    private ActionBar mActionBar;

    @ViewInject(R.id.txt_monitor_name)
    private TextView mMonitorNameTxt;

    @ViewInject(R.id.grid_warning_category)
    private GridView mGridView;
    private CategoryGridAdapter mCategoryGridAdapter;

    @ViewInject(R.id.empty_view)
    private GlobalLoadAndEmptyView mEmptyView;

    @ViewInject(R.id.tabs)
    private PagerSlidingTabStrip mPagerTabStrip;

    @ViewInject(R.id.pager)
    private ViewPager mViewPager;
    private CategoryPagerAdapter mCategoryPagerAdapter;

    /**
     * 终端ID
     */
    private String monitorId;
    /**
     * 终端类型
     */
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so monitorId and mType are already set if
        // initView runs from within it.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // Without extras both fields stay null and are passed to the request as they are.
            this.monitorId = bundle.getString("monitorId");
            this.mType = bundle.getString("mType");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public int onCreateResource() {
        return R.layout.activity_warning_device_info;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mActionBar.setActionbarTitle("预警分析");
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }));

        // The grid starts empty; rows arrive only through the response callback below.
        this.mCategoryGridAdapter = new CategoryGridAdapter(mContext, new ArrayList<WarningCategoryModel>(),
                R.layout.item_gv_safewarning_category);
        mGridView.setAdapter(mCategoryGridAdapter);
        // The result is delivered to analyzeWarningInfoResponseCallBack; failures come through
        // onEventMainTread.
        WarningManager.getInstance().getAnalyzeWarningInfo(monitorId, mType, analyzeWarningInfoResponseCallBack);
    }

    /**
     * For a non-empty category list, the categories are appended to the grid, a new pager adapter
     * gets one page per category, the tab strip is bound and the loading view is cleared.
     * Otherwise the empty view is shown. The monitor name is set in both cases.
     */
    private CallBack<AnalyzeWarningInfoResponse> analyzeWarningInfoResponseCallBack
            = new CallBack<AnalyzeWarningInfoResponse>() {
        @Override
        public void callBack(AnalyzeWarningInfoResponse analyzeWarningInfoResponse) {
            List<WarningCategoryModel> list = analyzeWarningInfoResponse.getBaseInfo();
            if (null != list && !list.isEmpty()) {
                mCategoryGridAdapter.addItems(list);
                mCategoryGridAdapter.notifyDataSetChanged();

                mCategoryPagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), list);
                mViewPager.setAdapter(mCategoryPagerAdapter);
                // Keeps every page alive while swiping, so four categories give a limit of 3. One
                // category gives 0, which ViewPager raises to its minimum of 1.
                mViewPager.setOffscreenPageLimit(list.size() - 1);
                mPagerTabStrip.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextGrayLight));
                mPagerTabStrip.setViewPager(mViewPager);
                mEmptyView.success();
            } else {
                mEmptyView.showEmptyView();
            }
            mMonitorNameTxt.setText(analyzeWarningInfoResponse.getMonitorName());
        }
    };

    @Override
    public void onEventMainTread(VolleyError volleyError) {
        super.onEventMainTread(volleyError);
        // The empty view appears only when nothing has loaded yet, so an error after a successful
        // load leaves the shown data in place.
        if (mCategoryGridAdapter.getItems().isEmpty()) {
            mEmptyView.showEmptyView();
        }
    }

    @OnClick({R.id.ibtn_help})
    private void clickHelp(View view) {
        // One-button dialog whose positive click dismisses it; it is shown under the tag "dialog".
        final CommonDialogFragment dlg = CommonDialogFragment
                .newInstance("帮助",
                        "帮助文字内容帮助文字内容帮助文字内容帮助文字内容帮助文字内容",
                        new String[]{"确定"});
        dlg.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dlg.dismiss();
            }
        });
        dlg.show(getSupportFragmentManager(), "dialog");
    }

    private class CategoryGridAdapter extends BaseAdapter<WarningCategoryModel> {

        public CategoryGridAdapter(Context mContext, List<WarningCategoryModel> mDatas, int layoutId) {
            super(mContext, mDatas, layoutId);
        }

        @Override
        public void fillContent(ViewHolder viewHolder, WarningCategoryModel warningCategoryModel) {
            // Label is "key(unit)", so key "Current" with unit "A" shows "Current(A)". The value
            // is formatted with pattern "#0.0".
            TextView mCategoryTxt = (TextView) viewHolder.getView(R.id.txt_category);
            TextView mValueTxt = (TextView) viewHolder.getView(R.id.txt_value);

            mCategoryTxt.setText(warningCategoryModel.getKey() + "(" + warningCategoryModel.getUnit() + ")");
            mValueTxt.setText(DecimalUtils.format(warningCategoryModel.getValue(), "#0.0"));
            // Colour rule: a type equal to the lowercased ELECTRICITY name is always green
            // whatever the level. Otherwise an empty level or "0" is green, "1" blue, "2" yellow
            // and "3" orange. Any other value, such as "4", is red.
            if (TextUtils.equals(warningCategoryModel.getType(), WarningType.ELECTRICITY.toString().toLowerCase())) {
                mValueTxt.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            } else if (TextUtils.isEmpty(warningCategoryModel.getAlarmLevel())) {
                mValueTxt.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            } else if (TextUtils.equals(warningCategoryModel.getAlarmLevel(), "0")) {
                mValueTxt.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            } else if (TextUtils.equals(warningCategoryModel.getAlarmLevel(), "1")) {
                mValueTxt.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
            } else if (TextUtils.equals(warningCategoryModel.getAlarmLevel(), "2")) {
                mValueTxt.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
            } else if (TextUtils.equals(warningCategoryModel.getAlarmLevel(), "3")) {
                mValueTxt.setTextColor(ContextCompat.getColor(mContext, R.color.orange));
            } else {
                mValueTxt.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            }
        }
    }

    /**
     * 分类Pager
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * Categories shared with the grid; a null list yields zero pages and empty titles.
         */
        private List<WarningCategoryModel> list = null;

        public CategoryPagerAdapter(FragmentManager fm, List<WarningCategoryModel> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are the category keys, in list order.
            return (null == list) ? ""
                    : list.get(position).getKey();
        }

        @Override
        public int getCount() {
            return (null == list) ? 0 : list.size();
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
         * position yet. Each graph fragment is built once from the category's id, type and unit.
         */
        @Override
        public Fragment getItem(int position) {
            WarningCategoryModel categoryModel = list.get(position);
            String id = categoryModel.getId();
            String type = categoryModel.getType();
            String unit = categoryModel.getUnit();
            return SafeWarningGraphFragment.newInstance(id, type, unit);
        }
    }
}
