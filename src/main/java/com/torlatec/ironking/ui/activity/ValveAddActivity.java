/*
 * Creates or edits the three-level warning thresholds of one monitor. getIntentDatas reads the
 * monitor and an optional existing record; the record's presence decides add or edit mode, the
 * title, and whether loadLocalData pre-fills the six range fields and the type ids. A type list is
 * fetched from ValveManager, and the picker popup exists only once that list has arrived; picking
 * a type sets mCompanyId and mWarningInfoId. Saving trims the fields, runs validate, then calls
 * addValve or updateValve, and the matching callback returns the saved record to the caller with
 * RESULT_OK and closes the screen.
 */
package com.torlatec.ironking.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.ValveManager;
import com.torlatec.ironking.model.ValveInfoModel;
import com.torlatec.ironking.model.ValveTypeModel;
import com.torlatec.ironking.ui.BaseActivity;
import com.torlatec.ironking.ui.popwin.TypePopupWindow;

import java.util.List;

public class ValveAddActivity extends BaseActivity implements TypePopupWindow.OnTypeChangedListener, View.OnClickListener {

    @ViewInject(R.id.edt_first_begin)
    private EditText edtFirstBegin;

    @ViewInject(R.id.edt_first_end)
    private EditText edtFirstEnd;

    @ViewInject(R.id.edt_second_begin)
    private EditText edtSecondBegin;

    @ViewInject(R.id.edt_second_end)
    private EditText edtSecondEnd;

    @ViewInject(R.id.edt_third_begin)
    private EditText edtThirdBegin;

    @ViewInject(R.id.edt_third_end)
    private EditText edtThirdEnd;

    @ViewInject(R.id.rlayout_valveadd_type)
    RelativeLayout mRlayoutAddType;

    @ViewInject(R.id.btn_valve_save)
    Button btnSave;

    @ViewInject(R.id.txt_type)
    TextView txtType;

    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;

    /**
     * Stays null until the type list arrives in callBack; onClick checks for that and shows a
     * toast instead of the picker.
     */
    TypePopupWindow typePopupWindow;

    /**
     * Null means add mode; non-null means edit mode, and its id is sent with updateValve.
     */
    private ValveInfoModel valveInfoModel;

    /**
     * Index of the edited record in the caller's list, sent back unchanged by updateCallBack so
     * the caller can replace that entry.
     */
    private int mPosition;

    private long monitorId;

    private String monitorName;

    private long mType;

    /**
     * Both start null in add mode and are filled either by loadLocalData from the record or by
     * onTypeChanged when a type is picked.
     */
    private String mCompanyId, mWarningInfoId;

    /**
     * Restores the arrow image and black text when the picker closes, undoing the arrow swap done
     * in onClick before the popup is shown.
     */
    private PopupWindow.OnDismissListener onTypeDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            ((ImageView) findViewById(R.id.img_type_arrow)).setImageResource(R.mipmap.ic_cbb_chaoshang);
            txtType.setTextColor(getResources().getColor(R.color.black));

        }
    };
    /**
     * Builds the picker from the fetched types and wires this activity as its selection and
     * dismiss target.
     */
    private CallBack<List<ValveTypeModel>> callBack = new CallBack<List<ValveTypeModel>>() {
        @Override
        public void callBack(List<ValveTypeModel> dataBean) {
            typePopupWindow = new TypePopupWindow(ValveAddActivity.this, dataBean);
            typePopupWindow.setOnDismissListener(onTypeDismissListener);
            typePopupWindow.setOnTypeChangedListener(ValveAddActivity.this);
        }
    };

    @Override
    public void initView(Bundle savedInstanceState) {

        // Must run before the title is set and before loadLocalData, since both read fields it
        // fills.
        getIntentDatas();

        // The title text is the monitor name followed by an add or edit suffix, chosen by whether
        // a record was passed.
        mActionBar.setActionbarTitle(valveInfoModel == null ? monitorName + "添加阀值" : monitorName + "修改阀值");
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));

        mRlayoutAddType.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        loadLocalData();

        // Asks for the types that fit this monitor id and type; with missing extras both are 0.
        ValveManager.getInstance().getValveType(monitorId, mType, callBack);
    }

    @Override
    public void onTypeChanged(ValveTypeModel typeModel) {
        txtType.setText(typeModel.getTempName());
        mCompanyId = String.valueOf(typeModel.getCompanyId());
        // Overwrites the ids set by loadLocalData, so a newly picked type replaces the record's
        // stored one.
        mWarningInfoId = String.valueOf(typeModel.getId());
    }

    /**
     * Missing extras fall back to 0 for position, monitorId and mtype, and to null for the record
     * and name.
     */
    private void getIntentDatas() {
        Intent intent = getIntent();
        if (intent != null) {
            valveInfoModel = (ValveInfoModel) intent.getSerializableExtra("data");
            mPosition = intent.getIntExtra("position", 0);
            monitorId = intent.getLongExtra("monitorId", 0);
            monitorName = intent.getStringExtra("monitorName");
            mType = intent.getLongExtra("mtype", 0);
        }
    }

    @Override
    public int onCreateResource() {
        return R.layout.activity_add_valve;
    }

    /**
     * 加载本地数据
     */
    private void loadLocalData() {
        // Only edit mode pre-fills; in add mode the fields stay empty and the ids stay null until
        // a type is chosen.
        if (valveInfoModel != null) {
            mCompanyId = String.valueOf(valveInfoModel.getCompanyId());
            mWarningInfoId = String.valueOf(valveInfoModel.getWarningInfoId());
            txtType.setText(valveInfoModel.getWarningInfoName());
            edtFirstBegin.setText(String.valueOf(valveInfoModel.getOstartValue()));
            edtFirstEnd.setText(String.valueOf(valveInfoModel.getOendValue()));
            edtSecondBegin.setText(String.valueOf(valveInfoModel.getTstartValue()));
            edtSecondEnd.setText(String.valueOf(valveInfoModel.getTendValue()));
            edtThirdBegin.setText(String.valueOf(valveInfoModel.getThstartValue()));
            edtThirdEnd.setText(String.valueOf(valveInfoModel.getThendValue()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_valveadd_type:
                if (typePopupWindow != null) {
                    ((ImageView) findViewById(R.id.img_type_arrow)).setImageResource(R.mipmap.ic_cbb_chaoxia);
                    typePopupWindow.showAsDropDown(v);
                } else {
                    ToastUtils.showToast(this, "选择器加载中");
                }
                break;
            case R.id.btn_valve_save:
                // Values are trimmed so that input of spaces alone counts as empty in validate.
                String mFirstBeginValue = edtFirstBegin.getText().toString().trim();
                String mFirstEndValue = edtFirstEnd.getText().toString().trim();
                String mSecondBegin = edtSecondBegin.getText().toString().trim();
                String mSecondEnd = edtSecondEnd.getText().toString().trim();
                String mThirdBegin = edtThirdBegin.getText().toString().trim();
                String mThirdEnd = edtThirdEnd.getText().toString().trim();

                if (validate(mFirstBeginValue, mFirstEndValue, mSecondBegin, mSecondEnd, mThirdBegin, mThirdEnd, mCompanyId, mWarningInfoId)) {

                    showLoadingDialog("正在提交...");

                    // Picks the request by mode; both requests send the ids and the six values as
                    // strings, and the loading dialog shown above is closed in the matching
                    // callback.
                    if (valveInfoModel == null) {
                        ValveManager.getInstance().addValve(mCompanyId, String.valueOf(monitorId), String.valueOf(mType),
                                mWarningInfoId, mFirstBeginValue, mFirstEndValue, mSecondBegin, mSecondEnd,
                                mThirdBegin, mThirdEnd, addCallBack);
                    } else {
                        ValveManager.getInstance().updateValve(String.valueOf(valveInfoModel.getId()), mCompanyId, String.valueOf(monitorId), String.valueOf(mType),
                                mWarningInfoId, mFirstBeginValue, mFirstEndValue, mSecondBegin, mSecondEnd,
                                mThirdBegin, mThirdEnd, updateCallBack);
                    }
                }
                break;
        }
    }

    /**
     * Checks the inputs in a fixed order, and the first one that fails shows its own toast and
     * ends the checks, so the user sees one message per tap. Only emptiness is tested: values are
     * not parsed or compared, so a begin value greater than its end value still returns true.
     */
    public boolean validate(String mFirstBeginValue, String mFirstEndValue, String mSecondBegin, String mSecondEnd, String mThirdBegin, String mThirdEnd, String mCompanyId, String mWarningInfoId) {
        boolean valid = true;

        // The type check fails only when both ids are empty; for example, in add mode with nothing
        // picked, both are null and this branch fires.
        if (TextUtils.isEmpty(mCompanyId) && TextUtils.isEmpty(mWarningInfoId)) {
            valid = false;
            ToastUtils.showToast(this, "请选择类型");
        } else if (TextUtils.isEmpty(mFirstBeginValue)) {
            valid = false;
            ToastUtils.showToast(this, "请输入一级预警开始值");
        } else if (TextUtils.isEmpty(mFirstEndValue)) {
            valid = false;
            ToastUtils.showToast(this, "请输入一级预警结束值");
        } else if (TextUtils.isEmpty(mSecondBegin)) {
            valid = false;
            ToastUtils.showToast(this, "请输入二级预警开始值");
        } else if (TextUtils.isEmpty(mSecondEnd)) {
            valid = false;
            ToastUtils.showToast(this, "请输入二级预警结束值");
        } else if (TextUtils.isEmpty(mThirdBegin)) {
            valid = false;
            ToastUtils.showToast(this, "请输入三级预警开始值");
        } else if (TextUtils.isEmpty(mThirdEnd)) {
            valid = false;
            ToastUtils.showToast(this, "请输入三级预警结束值");
        }
        return valid;
    }

    /**
     * Returns the updated record plus its list position, closes the dialog and finishes.
     */
    private CallBack<ValveInfoModel> updateCallBack = new CallBack<ValveInfoModel>() {
        @Override
        public void callBack(ValveInfoModel bean) {
            ToastUtils.showToast(mContext, "修改成功");
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", bean);
            bundle.putInt("position", mPosition);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            dismissLoadingDialog();
            finish();
        }
    };

    /**
     * Unlike the update case, no position is returned, since the new record has no place in the
     * caller's list yet.
     */
    private CallBack<ValveInfoModel> addCallBack = new CallBack<ValveInfoModel>() {
        @Override
        public void callBack(ValveInfoModel bean) {
            ToastUtils.showToast(mContext, "保存成功");
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", bean);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            dismissLoadingDialog();
            finish();
        }
    };
}
