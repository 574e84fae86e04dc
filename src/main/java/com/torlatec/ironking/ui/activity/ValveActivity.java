/*
 * Shows the thresholds for every monitor in one list, grouped by energy kind, and opens a detail
 * screen for the one the user taps. initView builds an empty adapter, shows a loading dialog and
 * asks ValveManager for the threshold list. The response arrives in callBack, which rebuilds the
 * adapter's items from six per-kind lists and closes the dialog. Tapping a row passes that bean's
 * monitor id, name and type to ValveDetailActivity as intent extras. onDestroy cancels the
 * outstanding list request.
 */
package com.torlatec.ironking.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.ValveManager;
import com.torlatec.ironking.response.ValveResponse;
import com.torlatec.ironking.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ValveActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.list_valve)
    private ListView mValveListView;

    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;

    /**
     * Created in initView before the request is sent, so callBack can always reach it.
     */
    private ValveAdapter mValveAdapter;

    /**
     * Receives the parsed threshold response and flattens its six per-kind lists into the
     * adapter's one backing list.
     */
    private CallBack<ValveResponse> callBack = new CallBack<ValveResponse>() {

        @Override
        public void callBack(ValveResponse dataBean) {
            List<ValveResponse.PowerBean> gasList = dataBean.getGas();
            List<ValveResponse.PowerBean> waterList = dataBean.getWater();
            List<ValveResponse.PowerBean> coallist = dataBean.getCoal();
            List<ValveResponse.PowerBean> co2list = dataBean.getCo2();
            List<ValveResponse.PowerBean> powerList = dataBean.getPower();
            List<ValveResponse.PowerBean> heatlist = dataBean.getHeat();
            // The old rows are dropped before anything else, so a reload never appends a second
            // copy of the groups.
            mValveAdapter.getItems().clear();

            // The empty-data toast is shown only when all six lists are null; a response with some
            // empty but non-null lists takes the else branch and shows no toast.
            if (gasList == null && waterList == null && coallist == null && co2list == null && powerList == null && heatlist == null) {
                ToastUtils.showToast(mContext, "暂无数据");
            } else {
                // Only the first bean of each non-empty group is tagged here, and fillContent
                // shows the label only for tagged beans. For example, a gas list of three beans
                // gives one labelled row followed by two unlabelled ones, so the tag works as a
                // group header.
                if (gasList != null && !gasList.isEmpty()) {
                    gasList.get(0).setTag("气");
                }
                if (waterList != null && !waterList.isEmpty()) {
                    waterList.get(0).setTag("水");
                }
                if (coallist != null && !coallist.isEmpty()) {
                    coallist.get(0).setTag("煤");
                }
                if (co2list != null && !co2list.isEmpty()) {
                    co2list.get(0).setTag("二氧化碳");
                }
                if (powerList != null && !powerList.isEmpty()) {
                    powerList.get(0).setTag("电");
                }
                if (heatlist != null && !heatlist.isEmpty()) {
                    heatlist.get(0).setTag("热");
                }
                // The order of these calls sets the on-screen order of the groups: power, gas,
                // water, coal, carbon dioxide, then heat.
                mValveAdapter.addItems(powerList);
                mValveAdapter.addItems(gasList);
                mValveAdapter.addItems(waterList);
                mValveAdapter.addItems(coallist);
                mValveAdapter.addItems(co2list);
                mValveAdapter.addItems(heatlist);
                mValveAdapter.notifyDataSetChanged();
            }
            // Runs on both branches, so the dialog opened in initView is closed whether or not
            // data came back.
            dismissLoadingDialog();

        }
    };

    @Override
    public void initView(Bundle savedInstanceState) {

        showLoadingDialog("正在加载...");
        List<ValveResponse.PowerBean> mDatas = new ArrayList<>();
        mValveAdapter = new ValveAdapter(mContext, mDatas, R.layout.item_lv_valve);
        mValveListView.setAdapter(mValveAdapter);

        mActionBar.setActionbarTitle("阀值设置");
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));

        mValveListView.setOnItemClickListener(this);

        // Sent last, after the adapter and listener are in place, because callBack writes straight
        // into mValveAdapter.
        ValveManager.getInstance().getValveList(callBack);
    }

    @Override
    public int onCreateResource() {
        return R.layout.activity_valve;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests held under the threshold-list address, the same list fetched in
        // initView.
        RequestManager.cancelAll("http://m.energy-portal.example/mobile/data/getWarningThresholdValueList.json");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ValveDetailActivity.class);
        // getItemAtPosition returns the adapter's bean for that row; the three extras are what
        // ValveAddActivity and similar screens read back as monitorId, monitorName and mtype.
        ValveResponse.PowerBean powerBean = (ValveResponse.PowerBean) parent.getItemAtPosition(position);
        intent.putExtra("monitorId", powerBean.getMonitorId());
        intent.putExtra("monitorName", powerBean.getMonitorName());
        intent.putExtra("mtype", powerBean.getMtype());
        startActivity(intent);
    }

    private class ValveAdapter extends BaseAdapter<ValveResponse.PowerBean> {

        public ValveAdapter(Context mContext, List<ValveResponse.PowerBean> powerBeans, int layoutId) {
            super(mContext, powerBeans, layoutId);
        }

        @Override
        public void fillContent(ViewHolder viewHolder, ValveResponse.PowerBean powerBean) {
            // A bean with an empty or null tag hides the label view entirely instead of leaving a
            // blank gap.
            viewHolder.getView(R.id.txt_monitor_type).setVisibility(TextUtils.isEmpty(powerBean.getTag()) ? View.GONE : View.VISIBLE);
            viewHolder.setTextViewContent(R.id.txt_monitor_type, powerBean.getTag());
            viewHolder.setTextViewContent(R.id.txt_valve_listname, powerBean.getMonitorName());
            // The hint depends only on whether init equals 1; every other value shows the not-set
            // text.
            viewHolder.setTextViewContent(R.id.txt_valve_listhint, powerBean.getInit() == 1 ? "已设置" : "未设置");
        }
    }
}
