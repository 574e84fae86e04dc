/*
 * Shows early-warning statistics as a list, filtered by three selectors: anomaly type, cycle (day,
 * month or year) and time. A click on a selector opens its popup. Choosing a value updates that
 * selector's text or tag and calls EarlyWarnStatisManager.getStatis with the type tag,
 * currentCycle and the time text. The result arrives in statisCallback, which replaces the
 * adapter's rows and switches between list and empty view. Each cycle remembers its own last time
 * string, so switching cycles restores that cycle's earlier choice.
 */
package com.torlatec.ironking.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.widget.GlobalLoadAndEmptyView;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.EarlyWarnStatisManager;
import com.torlatec.ironking.model.Cycle;
import com.torlatec.ironking.model.StatisCycleModel;
import com.torlatec.ironking.model.StatisTypeModel;
import com.torlatec.ironking.model.StatisticsModel;
import com.torlatec.ironking.ui.BaseFragment;
import com.torlatec.ironking.ui.pickerview.TimePopupWindow;
import com.torlatec.ironking.ui.popwin.StatisCyclePopWindow;
import com.torlatec.ironking.ui.popwin.StatisTypePopWindow;
import com.torlatec.ironking.util.CaladerUtils;
import com.torlatec.ironking.util.FormatterUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 预警统计
 */
public class StatisticsFragment extends BaseFragment implements View.OnClickListener, StatisTypePopWindow.OnTypeWorkChangedListener, StatisCyclePopWindow.OnCycleChangedListener {
    /**
     * Title bar; also the anchor against which all three time pickers are shown at the bottom of
     * the screen.
     */
    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;

    /**
     * Type selector row; while its popup is open the arrow points up and the text takes the
     * primary colour, and onTypeDismissListener reverts both.
     */
    @ViewInject(R.id.llayout_type)
    LinearLayout mTypeLlayout;
    @ViewInject(R.id.img_type)
    ImageView mTypeImg;
    /**
     * The text shows the type name, while the tag holds the type id ("temp" or "leakage"), which
     * is what every request sends as the type.
     */
    @ViewInject(R.id.txt_type)
    TextView mTypeTxt;

    @ViewInject(R.id.llayout_cycle)
    LinearLayout mCycleLlayout;
    @ViewInject(R.id.img_cycle)
    ImageView mCycleImg;
    @ViewInject(R.id.txt_cycle)
    TextView mCycleTxt;

    @ViewInject(R.id.llayout_time)
    LinearLayout mTimeLlayout;
    @ViewInject(R.id.img_time)
    ImageView mTimeImg;
    /**
     * Its text is both what the user sees and the time argument of every request, so it must
     * always be in the format of currentCycle: yyyy-MM-dd, yyyy-MM or yyyy.
     */
    @ViewInject(R.id.txt_time)
    TextView mTimeTxt;

    @ViewInject(R.id.list_statistics)
    ListView mStatisLv;

    /**
     * Column headers whose unit suffix (℃ or A) is switched in onTypeWorkChanged.
     */
    @ViewInject(R.id.txt_max_title)
    TextView mMaxTitleTxt;
    @ViewInject(R.id.txt_standard_title)
    TextView mStandardTitleTxt;

    /**
     * Container of the list; hidden when a result has no rows, while the empty view is shown
     * instead.
     */
    @ViewInject(R.id.llayout_list)
    LinearLayout mListLlayout;
    @ViewInject(R.id.empty_view)
    private GlobalLoadAndEmptyView mEmptyView;
    /**
     * Backs the adapter directly; typelist and cyclelist are handed to a new popup each time one
     * opens.
     */
    List<StatisticsModel> statislist;
    List<StatisTypeModel> typelist;
    List<StatisCycleModel> cyclelist;

    /**
     * One picker per cycle, created once in initData and reused for every open.
     */
    private TimePopupWindow pwDayTime;
    private TimePopupWindow pwMonthTime;
    private TimePopupWindow pwYearTime;
    /**
     * Last date picked in each picker; null until the first pick, and while null the picker opens
     * on the current date.
     */
    private Date initDayDate;
    private Date initMonthDate;
    private Date initYearDate;

    private StatisAdapter statisAdapter;
    /**
     * Holds a Cycle value; it decides which picker opens and is sent as the cycle of each request.
     */
    private String currentCycle = "";
    /**
     * Last time string of each cycle, written back into mTimeTxt when the user switches to that
     * cycle.
     */
    private String updateDay = "";
    private String updateMonth = "";
    private String updateYear = "";

    @Override
    public int onCreateResource() {
        return R.layout.fragment_statistics;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mActionBar.setActionbarTitle("预警统计");
        // Must come first: the request below reads the type tag and currentCycle that initData
        // sets.
        initData();
        mEmptyView.bindView(mListLlayout);
        // First load uses the defaults from initData: type "temp", day cycle and the current day.
        EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());
        mTypeLlayout.setOnClickListener(this);
        mCycleLlayout.setOnClickListener(this);
        mTimeLlayout.setOnClickListener(this);

    }

    private void initData() {
        statislist = new ArrayList<>();
        typelist = new ArrayList<>();
        cyclelist = new ArrayList<>();
        // Day cycle and temperature type start selected, matching the texts set further down.
        cyclelist.add(new StatisCycleModel("日", true));
        cyclelist.add(new StatisCycleModel("月", false));
        cyclelist.add(new StatisCycleModel("年", false));
        typelist.add(new StatisTypeModel("temp", "温度异常", true));
        typelist.add(new StatisTypeModel("leakage", "漏电异常", false));
        // The adapter wraps statislist itself, so the callback's clear and add change this same
        // data.
        statisAdapter = new StatisAdapter(mContext, statislist, R.layout.item_lv_statistics);
        mStatisLv.setAdapter(statisAdapter);
        currentCycle = Cycle.DAY.getValue();
        mCycleTxt.setText("日");
        // Seeds each cycle's remembered time from CaladerUtils, so switching cycle before any pick
        // still sends a time in that cycle's format.
        updateDay = CaladerUtils.getCurrentDay();
        updateMonth = CaladerUtils.getCurrentYYYYMM();
        updateYear = CaladerUtils.getCurrentYear();
        // The time text starts with the day value because the cycle starts as day.
        mTimeTxt.setText(CaladerUtils.getCurrentDay());
        mTypeTxt.setText("温度异常");
        mTypeTxt.setTag("temp");
        pwDayTime = new TimePopupWindow(mContext, TimePopupWindow.Type.YEAR_MONTH_DAY);
        // On a pick: remember the date for reopening, show it as yyyy-MM-dd, store it as
        // updateDay, then reload; the request reads the time back from mTimeTxt.
        pwDayTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                initDayDate = date;
                mTimeTxt.setText(getDayTime(date));
                updateDay = getDayTime(date);
                showLoadingDialog("正在加载");
                EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());
            }
        });
        // Same flow as the day picker, but formats as yyyy-MM and stores into updateMonth.
        pwMonthTime = new TimePopupWindow(mContext, TimePopupWindow.Type.MONTH);
        pwMonthTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                initMonthDate = date;
                mTimeTxt.setText(getMonthTime(date));
                updateMonth = getMonthTime(date);
                showLoadingDialog("正在加载");
                EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());

            }
        });
        // Same flow again, formatting as yyyy and storing into updateYear.
        pwYearTime = new TimePopupWindow(mContext, TimePopupWindow.Type.YEAR);
        pwYearTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                initYearDate = date;
                mTimeTxt.setText(getYearTime(date));
                updateYear = getYearTime(date);
                showLoadingDialog("正在加载");
                EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());
            }
        });
    }

    /**
     * 如 2016-11-11
     */
    private String getDayTime(Date date) {
        // A new formatter per call; uses the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * 如 2016-11
     */
    private String getMonthTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        return format.format(date);
    }

    /**
     * For example, a date in 2016 gives "2016".
     */
    private String getYearTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy");
        return format.format(date);
    }

    @Override
    public void onClick(View v) {
        // Each branch first marks its selector as open (up arrow, primary colour); the matching
        // dismiss listener undoes this.
        switch (v.getId()) {
            case R.id.llayout_type:
                mTypeImg.setImageResource(R.mipmap.ic_cbb_chaoshang);
                mTypeTxt.setTextColor(getResources().getColor(R.color.colorPrimary));
                // A new popup is built on every click from the shared typelist, and this fragment
                // receives the selection.
                StatisTypePopWindow statisPop = new StatisTypePopWindow(mContext,typelist);
                statisPop.setOnDismissListener(onTypeDismissListener);
                statisPop.setOnTypeWorkChangedListener(this);
                statisPop.showAsDropDown(mTypeLlayout);
                break;
            case R.id.llayout_cycle:
                mCycleImg.setImageResource(R.mipmap.ic_cbb_chaoshang);
                mCycleTxt.setTextColor(getResources().getColor(R.color.colorPrimary));
                StatisCyclePopWindow cyclePop = new StatisCyclePopWindow(mContext,cyclelist);
                cyclePop.setOnDismissListener(onCycleDismissListener);
                cyclePop.setCycleChangedListener(this);
                cyclePop.showAsDropDown(mCycleLlayout);
                break;
            case R.id.llayout_time:
                mTimeImg.setImageResource(R.mipmap.ic_cbb_chaoshang);
                mTimeTxt.setTextColor(getResources().getColor(R.color.colorPrimary));
                // Opens the picker of the current cycle, so the chosen time always matches the
                // format that cycle's request needs.
                if (Cycle.DAY.getValue().equals(currentCycle)) {
                    pwDayTime.setOnDismissListener(onTimeDismissListener);
                    // The first open starts on the current date; later opens start on the last
                    // picked date.
                    if (initDayDate == null) {
                        pwDayTime.showAtLocation(mActionBar, Gravity.BOTTOM, 0, 0, new Date());
                    }else {
                        pwDayTime.showAtLocation(mActionBar, Gravity.BOTTOM, 0, 0, initDayDate);
                    }
                }else if (Cycle.MONTH.getValue().equals(currentCycle)) {
                    pwMonthTime.setOnDismissListener(onTimeDismissListener);
                    if (initMonthDate == null) {
                        pwMonthTime.showAtLocation(mActionBar, Gravity.BOTTOM, 0, 0, new Date());
                    }else {
                        pwMonthTime.showAtLocation(mActionBar, Gravity.BOTTOM, 0, 0, initMonthDate);
                    }
                }else if (Cycle.YEAR.getValue().equals(currentCycle)) {
                    pwYearTime.setOnDismissListener(onTimeDismissListener);
                    if (initYearDate == null) {
                        pwYearTime.showAtLocation(mActionBar, Gravity.BOTTOM, 0, 0, new Date());
                    }else {
                        pwYearTime.showAtLocation(mActionBar, Gravity.BOTTOM, 0, 0, initYearDate);
                    }
                }
                break;
        }
    }

    /**
     * Restores the down arrow and black text once the type popup closes, whether or not a type was
     * chosen.
     */
    private PopupWindow.OnDismissListener onTypeDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            mTypeImg.setImageResource(R.mipmap.ic_cbb_chaoxia);
            mTypeTxt.setTextColor(StatisticsFragment.this.getResources().getColor(R.color.black));
        }
    };

    private PopupWindow.OnDismissListener onCycleDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            mCycleImg.setImageResource(R.mipmap.ic_cbb_chaoxia);
            mCycleTxt.setTextColor(StatisticsFragment.this.getResources().getColor(R.color.black));
        }
    };

    /**
     * Shared by all three time pickers and set again before each open.
     */
    private PopupWindow.OnDismissListener onTimeDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            mTimeImg.setImageResource(R.mipmap.ic_cbb_chaoxia);
            mTimeTxt.setTextColor(StatisticsFragment.this.getResources().getColor(R.color.black));
        }
    };

    @Override
    public void onTypeWorkChanged(StatisTypeModel statisTypeModel) {
        // Updating the tag is what changes the request; the text is only for display.
        mTypeTxt.setText(statisTypeModel.getName());
        mTypeTxt.setTag(statisTypeModel.getId());
        // Header units are chosen by the display name; any other name leaves the headers
        // unchanged.
        if (TextUtils.equals("温度异常", statisTypeModel.getName())) {
            mMaxTitleTxt.setText("最大异常值℃");
            mStandardTitleTxt.setText("标准值℃");
        }else if (TextUtils.equals("漏电异常", statisTypeModel.getName())) {
            mMaxTitleTxt.setText("最大异常值A");
            mStandardTitleTxt.setText("标准值A");
        }
        // Reloads with the new type and the unchanged cycle and time.
        showLoadingDialog("正在加载");
        EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());
    }

    @Override
    public void onCycleWorkChanged(StatisCycleModel cycleModel) {
        // The label is shown before matching; the branches below compare the label itself ("年",
        // "月", "日").
        mCycleTxt.setText(cycleModel.getDate());
        if ("年".equals(cycleModel.getDate())) {
            currentCycle = Cycle.YEAR.getValue();
            // Restores the year last chosen, e.g. after picking 2015 earlier and then working in
            // days, switching back to 年 sends "2015".
            mTimeTxt.setText(updateYear);
            showLoadingDialog("正在加载");
            EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());
        }else if ("月".equals(cycleModel.getDate())) {
            currentCycle = Cycle.MONTH.getValue();
            mTimeTxt.setText(updateMonth);
            showLoadingDialog("正在加载");
            EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());
        }else if ("日".equals(cycleModel.getDate())) {
            currentCycle = Cycle.DAY.getValue();
            mTimeTxt.setText(updateDay);
            showLoadingDialog("正在加载");
            EarlyWarnStatisManager.getInstance().getStatis(statisCallback,mTypeTxt.getTag().toString(),currentCycle,mTimeTxt.getText().toString());
        }
    }
    /**
     * Receives every request's result; the loading dialog is dismissed first so it closes on
     * failure too.
     */
    private CallBack<List<StatisticsModel>> statisCallback = new CallBack<List<StatisticsModel>>() {
        @Override
        public void callBack(List<StatisticsModel> statisticsModels) {
            dismissLoadingDialog();
            // Null counts as failure: the current rows stay on screen and only a log line is
            // written.
            if (statisticsModels != null) {
                // Rows are replaced wholesale rather than appended; an empty result leads to the
                // empty view through notifyDataChanged.
                statisAdapter.getItems().clear();
                statisAdapter.addItems(statisticsModels);
                notifyDataChanged();
            }else {
                LogUtils.d("获取失败");
            }
        }
    };

    /**
     * Refreshes the list, then shows either the empty view or the list container depending on
     * whether any rows remain.
     */
    private void notifyDataChanged() {
        statisAdapter.notifyDataSetChanged();
        if (statisAdapter.getItems().isEmpty()) {
            mEmptyView.showEmptyView();
            mListLlayout.setVisibility(View.GONE);
        }else {
            mEmptyView.success();
            mListLlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds one StatisticsModel to each row of item_lv_statistics.
     */
    private class StatisAdapter extends BaseAdapter<StatisticsModel>{
        private List<StatisticsModel> callBack;

        public void setCallBack(List<StatisticsModel> callBack) {
            this.callBack = callBack;
        }

        public StatisAdapter(Context mContext, List<StatisticsModel> mDatas, int layoutId) {
            super(mContext, mDatas, layoutId);
        }

        @Override
        public void fillContent(ViewHolder viewHolder, StatisticsModel statisticsModel) {
            // The txt_type id here refers to a view within the row layout, not the selector field
            // mTypeTxt.
            viewHolder.setTextViewContent(R.id.txt_equipname,statisticsModel.getMonitorName());
            viewHolder.setTextViewContent(R.id.txt_type,statisticsModel.getTempName());
            // The maximum abnormal value is formatted by FormatterUtil, while the standard value
            // is shown as the model returns it.
            viewHolder.setTextViewContent(R.id.txt_max, FormatterUtil.double2StrDecimal2(statisticsModel.getMaxAbnormal()));
            viewHolder.setTextViewContent(R.id.txt_standard, statisticsModel.getStandard());
        }
    }
}
