/*
 * Shows a grid of monitored devices, each with three coloured status dots. initView creates an
 * empty adapter and requests the device lists. warningDeviceCallBack merges the gas, water, power
 * and steam lists, tags each model with a type code, fills the adapter and then requests status
 * info. warningInfoCallBack copies grades onto devices whose terminal id matches.
 * notifyDataChanged switches the empty view after every refresh and every network error, and a tap
 * opens the detail activity with the device's monitor id and type code.
 */
package com.torlatec.ironking.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.widget.GlobalLoadAndEmptyView;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.WarningManager;
import com.torlatec.ironking.model.WarningDeviceModel;
import com.torlatec.ironking.model.WarningInfoModel;
import com.torlatec.ironking.response.SafeWarningDeviceResponse;
import com.torlatec.ironking.ui.BaseFragment;
import com.torlatec.ironking.ui.activity.SafeWarningDeviceInfoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Device grid page; it also handles grid clicks, so no separate listener object is kept.
 */
public class SafeWarningDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.grid_warning_device)
    private GridView mGridView;
    @ViewInject(R.id.empty_view)
    private GlobalLoadAndEmptyView mEmptyView;
    /**
     * Built in initView with an empty list and the only store of device models; onResume, both
     * callbacks and notifyDataChanged all read it.
     */
    private WarningDeviceAdapter mAdapter;

    @Override
    public int onCreateResource() {
        return R.layout.fragment_safewarning_device;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty adapter means no devices have arrived yet. In that case warningDeviceCallBack
        // issues the status request itself, so this call only refreshes statuses for devices
        // already shown.
        if (!mAdapter.getItems().isEmpty()) WarningManager.getInstance()
                .getMonitorInfo(warningInfoCallBack);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mAdapter = new WarningDeviceAdapter(mContext, new ArrayList<WarningDeviceModel>(), R.layout.item_gv_safewarning_device);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mEmptyView.bindView(mGridView);
        // Only the device list is requested here. The status request is chained from its callback,
        // because status entries can only be matched against devices already in the adapter.
        WarningManager.getInstance().getMonitorParallelList(warningDeviceCallBack);
    }

    /**
     * Flattens the four device lists from the response into one list, in a fixed order, for the
     * adapter.
     */
    private CallBack<SafeWarningDeviceResponse> warningDeviceCallBack = new CallBack<SafeWarningDeviceResponse>() {

        @Override
        public void callBack(SafeWarningDeviceResponse response) {
            if (response == null) {
                return;
            }
            List<WarningDeviceModel> gasList = response.getGas();
            List<WarningDeviceModel> waterList = response.getWater();
            List<WarningDeviceModel> powerList = response.getPower();
            List<WarningDeviceModel> steamList = response.getSteam();
            // The order is gas, water, power, steam, and a null list is skipped. Example: 2 gas,
            // null water, 1 power and an empty steam list give 3 items; the first two are tagged
            // "3" and the third "1".
            List<WarningDeviceModel> all = new ArrayList<>();
            if (gasList != null) {
                for (WarningDeviceModel model : gasList) {
                    // This type code later travels to SafeWarningDeviceInfoActivity as the "mType"
                    // extra, so changing a tag changes what the detail screen receives.
                    model.setMtype("3");
                }
                all.addAll(gasList);
            }
            if (waterList != null) {
                for (WarningDeviceModel model : waterList) {
                    model.setMtype("2");
                }
                all.addAll(waterList);
            }
            if (powerList != null) {
                for (WarningDeviceModel model : powerList) {
                    model.setMtype("1");
                }
                all.addAll(powerList);
            }
            if (steamList != null) {
                for (WarningDeviceModel model : steamList) {
                    model.setMtype("4");
                }
                all.addAll(steamList);
            }

            if (response != null) {
                // Status info is requested only after the devices are in the adapter, because
                // warningInfoCallBack walks mAdapter.getItems() to apply grades.
                mAdapter.addItems(all);
                notifyDataChanged();
                WarningManager.getInstance().getMonitorInfo(warningInfoCallBack);
            }
        }
    };
    /**
     * Merges temperature, leakage and electrify grades from the status list into the matching
     * device models.
     */
    private CallBack<List<WarningInfoModel>> warningInfoCallBack = new CallBack<List<WarningInfoModel>>() {

        @Override
        public void callBack(List<WarningInfoModel> warningInfoModels) {
            if (warningInfoModels != null) {
                List<WarningDeviceModel> deviceModels = mAdapter.getItems();
                // Every device is compared with every status entry. If several entries share a
                // terminal id, the last one in the list wins. Devices with no match keep whatever
                // grades they already had.
                for (WarningDeviceModel deviceModel : deviceModels) {
                    for (WarningInfoModel infoModel : warningInfoModels) {
                        // TextUtils.equals also returns true when both ids are null, so a device
                        // and an entry that both lack a terminal id are treated as a match.
                        if (TextUtils.equals(deviceModel.getTerminalId(), infoModel.getTerminalId())) {
                            deviceModel.setLeakageGrade(infoModel.getLeakageGrade());
                            deviceModel.setElectrify(infoModel.getElectrify());
                            deviceModel.setTempGrade(infoModel.getTempGrade());
                        }
                    }
                }
                // A null status list leaves the grid untouched, so the empty view keeps its
                // previous state.
                notifyDataChanged();
            }
        }
    };

    /**
     * Redraws the grid and then picks the empty view state: showEmptyView when there are no items,
     * success otherwise. It runs after data changes and after errors.
     */
    private void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getItems().isEmpty()) {
            mEmptyView.showEmptyView();
        } else {
            mEmptyView.success();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter through the grid, so position is the index in the merged
        // list.
        WarningDeviceModel deviceModel = (WarningDeviceModel) parent.getItemAtPosition(position);
        String monitorId = deviceModel.getMonitorId();
        String mType = deviceModel.getMtype();
        Bundle bundle = new Bundle();
        bundle.putString("monitorId", monitorId);
        bundle.putString("mType", mType);
        Intent intent = new Intent(mContext, SafeWarningDeviceInfoActivity.class);
        startActivity(intent.putExtras(bundle));
    }

    /**
     * After a network error the empty view is still settled: it shows empty if nothing has loaded,
     * or keeps the grid if devices are already present.
     */
    @Override
    public void onEventMainTread(VolleyError volleyError) {
        super.onEventMainTread(volleyError);
        notifyDataChanged();
    }

    /**
     * Binds one grid cell: the device name plus three status images, each coloured from its grade
     * string.
     */
    private class WarningDeviceAdapter extends BaseAdapter<WarningDeviceModel> {

        public WarningDeviceAdapter(Context mContext, List<WarningDeviceModel> mDatas, int layoutId) {
            super(mContext, mDatas, layoutId);
        }

        @Override
        public void fillContent(ViewHolder viewHolder, WarningDeviceModel deviceModel) {
            viewHolder.setTextViewContent(R.id.txt_device_name, deviceModel.getMonitorName());

            // Grade mapping, repeated for leakage and electrify below: "0" is green, "1" blue, "2"
            // yellow and "3" orange. Any other value, including null or "4", falls through to red.
            if (TextUtils.equals(deviceModel.getTempGrade(), "0")) {
                viewHolder.setImageViewContent(R.id.img_temp_level, R.drawable.shape_circle_green);
            } else if (TextUtils.equals(deviceModel.getTempGrade(), "1")) {
                viewHolder.setImageViewContent(R.id.img_temp_level, R.drawable.shape_circle_blue);
            } else if (TextUtils.equals(deviceModel.getTempGrade(), "2")) {
                viewHolder.setImageViewContent(R.id.img_temp_level, R.drawable.shape_circle_yellow);
            } else if (TextUtils.equals(deviceModel.getTempGrade(), "3")) {
                viewHolder.setImageViewContent(R.id.img_temp_level, R.drawable.shape_circle_orange);
            } else {
                viewHolder.setImageViewContent(R.id.img_temp_level, R.drawable.shape_circle_red);
            }

            if (TextUtils.equals(deviceModel.getLeakageGrade(), "0")) {
                viewHolder.setImageViewContent(R.id.img_leakage_level, R.drawable.shape_circle_green);
            } else if (TextUtils.equals(deviceModel.getLeakageGrade(), "1")) {
                viewHolder.setImageViewContent(R.id.img_leakage_level, R.drawable.shape_circle_blue);
            } else if (TextUtils.equals(deviceModel.getLeakageGrade(), "2")) {
                viewHolder.setImageViewContent(R.id.img_leakage_level, R.drawable.shape_circle_yellow);
            } else if (TextUtils.equals(deviceModel.getLeakageGrade(), "3")) {
                viewHolder.setImageViewContent(R.id.img_leakage_level, R.drawable.shape_circle_orange);
            } else {
                viewHolder.setImageViewContent(R.id.img_leakage_level, R.drawable.shape_circle_red);
            }

            if (TextUtils.equals(deviceModel.getElectrify(), "0")) {
                viewHolder.setImageViewContent(R.id.img_electrify, R.drawable.shape_circle_green);
            } else if (TextUtils.equals(deviceModel.getElectrify(), "1")) {
                viewHolder.setImageViewContent(R.id.img_electrify, R.drawable.shape_circle_blue);
            } else if (TextUtils.equals(deviceModel.getElectrify(), "2")) {
                viewHolder.setImageViewContent(R.id.img_electrify, R.drawable.shape_circle_yellow);
            } else if (TextUtils.equals(deviceModel.getElectrify(), "3")) {
                viewHolder.setImageViewContent(R.id.img_electrify, R.drawable.shape_circle_orange);
            } else {
                viewHolder.setImageViewContent(R.id.img_electrify, R.drawable.shape_circle_red);
            }
        }
    }

}
