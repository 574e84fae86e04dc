/*
 * Shows the valve records for the monitor passed in through the Intent, loads them through
 * ValveManager and lets the user add, edit and delete them. initView reads the extras, shows a
 * loading dialog and requests the list. When the list arrives, callBack builds the ValveAdapter,
 * and only after that can the edit toggle, an add or edit result, or a delete act on the list.
 * Adding and editing both open ValveAddActivity with startActivityForResult, and onActivityResult
 * updates the adapter's list in place rather than reloading it. The isEdit flag ties the
 * action-bar toggle to each row, whose delete and arrow controls fillContent shows only in edit
 * mode.
 */
package com.torlatec.ironking.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.framework.dialog.CommonDialogFragment;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.ValveManager;
import com.torlatec.ironking.model.ValveInfoModel;
import com.torlatec.ironking.ui.BaseActivity;

import java.util.List;

/**
 * 描述 : 阀门画面
 */
public class ValveDetailActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;
    @ViewInject(R.id.list_valve)
    private ListView mValveListView;
    @ViewInject(R.id.btn_valvedetail_add)
    private Button mBtnAdd;
    //标记是否成点击了编辑
    private boolean isEdit = false;
    //删除按钮
    @ViewInject(R.id.view_valve_delete)
    private View mViewValveDelete;
    @ViewInject(R.id.txt_valve_delete)
    private TextView mDelTitleTxt;
    //Extra信息
    private long monitorId;
    private String monitorName;
    private long mtype;
    //阀门adapter
    private ValveAdapter mValveAdapter;
    //添加
    private static final int ADD = 0;
    //修改
    private static final int UPDATE = 1;

    @Override
    public int onCreateResource() {
        return R.layout.activity_detail_valve;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Shown before the request is sent and dismissed in callBack once the list arrives.
        showLoadingDialog("正在加载...");

        // Extras must be read first, because the title uses monitorName and the request uses
        // monitorId and mtype.
        getIntentDatas();

        mActionBar.setActionbarTitle(monitorName);

        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }));
        // This is the only action added here, and edit() reads its label back through
        // getActionView(0).
        mActionBar.addAction(new ActionItem(Action.ActionMode.Text, R.string.btn_edit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit();
            }
        }));

        // Only the add button uses this activity as its click listener, so onClick always means
        // add; row taps reach onItemClick only in edit mode.
        mBtnAdd.setOnClickListener(this);

        // The result is delivered to callBack, which creates mValveAdapter; until then
        // mValveAdapter is null.
        ValveManager.getInstance().getValveDetail(monitorId,mtype,callBack);

    }

    /**
     * 点击编辑按钮后，对界面的修改
     */
    private void edit() {
        // Before the list has loaded there is no adapter, so the toggle does nothing and its label
        // stays the same.
        if(null != mValveAdapter) {
            TextView mEditTxt = (TextView) mActionBar.getActionView(0).findViewById(R.id.action_tt);
            // The current label decides the direction: "编辑" enters edit mode and any other text
            // leaves it, so the label and isEdit must always be switched together.
            if (TextUtils.equals(mEditTxt.getText().toString().trim(), "编辑")) {
                mEditTxt.setText("完成");
                mViewValveDelete.setVisibility(View.VISIBLE);
                mBtnAdd.setVisibility(View.GONE);
                isEdit = true;
                mDelTitleTxt.setVisibility(View.VISIBLE);
                // Tapping a row opens it for editing only in edit mode; leaving edit mode removes
                // the listener again.
                mValveListView.setOnItemClickListener(this);
            } else {
                mEditTxt.setText("编辑");
                mViewValveDelete.setVisibility(View.GONE);
                mBtnAdd.setVisibility(View.VISIBLE);
                isEdit = false;
                mDelTitleTxt.setVisibility(View.GONE);
                mValveListView.setOnItemClickListener(null);
            }

            // Redraws every row so fillContent reads the new isEdit and shows or hides each row's
            // delete controls.
            mValveAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 接受onCreate回调获取的数据填充到本地变量中
     */
    private void getIntentDatas() {
        // Missing ids default to 0L and a missing name leaves monitorName null.
        Intent intent = getIntent();
        if(null !=intent) {
            monitorId = intent.getLongExtra("monitorId",0L);
            monitorName= intent.getStringExtra("monitorName");
            mtype =  intent.getLongExtra("mtype",0L);
        }
    }

    @Override
    public void onClick(View view) {
        //添加按钮
        Intent intent = new Intent(this,ValveAddActivity.class);
        // The same three extras are forwarded so ValveAddActivity works on the same monitor, and
        // request code ADD makes onActivityResult append the result rather than replace a row.
        intent.putExtra("monitorId",monitorId);
        intent.putExtra("monitorName",monitorName);
        intent.putExtra("mtype",mtype);
        startActivityForResult(intent, ADD);
    }

    /**
     * 列表点击事件，点击后先跳转到编辑页面
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 编辑
        Intent intent = new Intent(this,ValveAddActivity.class);
        // The position must come back in the result bundle, because onActivityResult uses it to
        // choose which list entry to replace.
        intent.putExtra("position",position);
        // getItemAtPosition returns Object, so the cast is needed to select a putExtra overload.
        intent.putExtra("data",(ValveInfoModel) parent.getItemAtPosition(position));
        intent.putExtra("monitorId",monitorId);
        intent.putExtra("monitorName",monitorName);
        intent.putExtra("mtype",mtype);
        startActivityForResult(intent, UPDATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //添加成功后去取传进来的值放到本地数据集合，通知接口刷新数据集
        if(requestCode == ADD && resultCode == RESULT_OK){
            if(null != data) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    ValveInfoModel valveInfoModel = (ValveInfoModel) bundle.getSerializable("data");
                    mValveAdapter.addItem(valveInfoModel);
                    mValveAdapter.notifyDataSetChanged();
                }
            }
        }

        //修改回来的数据，替换点击的条目数据，更新后刷新数据集合
        if(requestCode == UPDATE && resultCode == RESULT_OK){
            if(null != data) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    ValveInfoModel valveInfoModel = (ValveInfoModel) bundle.getSerializable("data");
                    // The position is whatever the child activity returned; models.set throws
                    // IndexOutOfBoundsException if it is outside 0..size-1.
                    int position = bundle.getInt("position");
                    List<ValveInfoModel> models = mValveAdapter.getItems();
                    models.set(position,valveInfoModel);
                    mValveAdapter.notifyDataSetChanged();
                    // Positions are zero-based, so the toast numbers rows from 1: position 2 shows
                    // "修改第3记录成功".
                    ToastUtils.showToast(this, "修改第" + (position+1) + "记录成功");
                }
            }
        }
    }

    /**
     * 阀门adapter
     */
    private class ValveAdapter extends BaseAdapter<ValveInfoModel>{

        public ValveAdapter(Context mContext, List<ValveInfoModel> mDatas, int layoutId) {
            super(mContext, mDatas, layoutId);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // 设置删除事件
            View view = super.getView(position, convertView, parent);
            // The listener is set again on every getView call because row views are recycled, and
            // the captured final position is the row that this view currently shows.
            View mImageDel = view.findViewById(R.id.img_delete);
            mImageDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance("提示","要删除此条信息吗（删除后将不可恢复）？",new String[]{"确认","取消"});
                    commonDialogFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showLoadingDialog("正在加载...");
                            // The id is read from the list when the user confirms, and the
                            // position is sent with the request; delCallBack removes the entry at
                            // the Integer position it receives.
                            ValveManager.getInstance().deleteValve(((ValveInfoModel) getItem(position)).getId(), position, delCallBack);
                        }
                    });
                    commonDialogFragment.show(getSupportFragmentManager(), "dialog");
                }
            });
            return  view;
        }

        /**
         * 获取列表视图中的控件，填充数据到对应控件中
         * @param viewHolder
         * @param valveInfoModel
         */
        @Override
        public void fillContent(ViewHolder viewHolder, ValveInfoModel valveInfoModel) {

            viewHolder.setTextViewContent(R.id.txt_valve_type,valveInfoModel.getWarningInfoName());
            // Each range column joins start and end with "~", so a start of 10 and an end of 20
            // give "10~20".
            viewHolder.setTextViewContent(R.id.txt_valve_tValue,valveInfoModel.getOstartValue()+"~"+valveInfoModel.getOendValue());
            viewHolder.setTextViewContent(R.id.txt_valve_sValue,valveInfoModel.getTstartValue()+"~"+valveInfoModel.getTendValue());
            viewHolder.setTextViewContent(R.id.txt_valve_thValue,valveInfoModel.getThstartValue()+"~"+valveInfoModel.getThendValue());

            ImageView mDelete= (ImageView)viewHolder.getView(R.id.img_delete);
            View mViewDelete=viewHolder.getView(R.id.view_delete);
            ImageView mArrow = (ImageView)viewHolder.getView(R.id.img_arrow);

            //点击了编辑按钮
            if (isEdit) {
                // Each row is set both ways because a recycled view keeps the visibility it was
                // last given.
                mViewDelete.setVisibility(View.VISIBLE);
                mArrow.setVisibility(View.VISIBLE);
                mDelete.setVisibility(View.VISIBLE);
            } else {
                mViewDelete.setVisibility(View.GONE);
                mArrow.setVisibility(View.GONE);
                mDelete.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 加载回调
     */
    private CallBack<List<ValveInfoModel>> callBack = new CallBack<List<ValveInfoModel>>() {
        @Override
        public void callBack(List<ValveInfoModel> valveInfoModels) {

            // A fresh adapter is built over the returned list on each delivery and replaces any
            // earlier one.
            mValveAdapter = new ValveAdapter(mContext,valveInfoModels,R.layout.item_lv_valvedetail);
            mValveListView.setAdapter(mValveAdapter);
            dismissLoadingDialog();
        }
    };

    //删除的回调
    private CallBack<Integer> delCallBack = new CallBack<Integer>() {
        @Override
        public void callBack(Integer position) {

            List<ValveInfoModel> models = mValveAdapter.getItems();
            // intValue() makes this List.remove(int), which removes by index; passing the Integer
            // itself would call remove(Object) and search for an equal element instead.
            models.remove(position.intValue());
            mValveAdapter.notifyDataSetChanged();
            dismissLoadingDialog();
            // The +1 turns the zero-based index into a row number, so removing position 0 reports
            // row 1.
            ToastUtils.showToast(mContext,"删除第"+(position+1)+"记录成功");
        }
    };


}
