/*
 * Shows the message entries carried by a push record passed in the launching intent. initView
 * reads the serialized record under "msgModel" and sets the action bar title to its terminal name.
 * It then turns the record's attrs JSON string into AttrsModel rows with parseAttrs and hands them
 * to MessageAdapter to fill the list. Without that extra the list never gets an adapter and stays
 * blank.
 */
package com.torlatec.ironking.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.ironking.R;
import com.torlatec.ironking.db.JPushTable;
import com.torlatec.ironking.model.AttrsModel;
import com.torlatec.ironking.ui.BaseActivity;
import com.torlatec.ironking.util.CaladerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {

    @ViewInject(R.id.list_msg)
    ListView mMsgLv;

    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;

    private MessageAdapter msgAdapter;

    @Override
    public int onCreateResource() {
        return R.layout.activity_message;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }));
        // The extra is fetched once for the check and again for the cast, so the cast below only
        // runs when a record was supplied.
        if (getIntent().getSerializableExtra("msgModel") != null) {
            JPushTable msgModel = (JPushTable) getIntent().getSerializableExtra("msgModel");
            mActionBar.setActionbarTitle(msgModel == null ? "设备名称" : msgModel.getTerminalName());
            // parseAttrs never returns null, so addItems always receives a list, possibly an empty
            // one.
            List<AttrsModel> attrsModelList = parseAttrs(msgModel.getAttrs());
            msgAdapter = new MessageAdapter(mContext, new ArrayList<AttrsModel>(), R.layout.item_lv_message);
            msgAdapter.addItems(attrsModelList);
            mMsgLv.setAdapter(msgAdapter);
        }

    }

    /**
     * Expects a JSON array of objects, and each object becomes one AttrsModel. optString gives ""
     * for absent keys, so "[{\"msg\":\"a\"}]" yields one model with msg "a" and empty time, id and
     * level. Empty or null input shows a toast and returns an empty list. Malformed JSON is caught
     * and printed and also returns an empty list, which drops any rows parsed before the error.
     */
    private List<AttrsModel> parseAttrs(String attrs) {
        List<AttrsModel> list = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(attrs)) {
                ToastUtils.showToast(mContext, "无数据");
                list = new ArrayList<>();
            } else {
                JSONArray attrsJsonArray = new  JSONArray(attrs) ;
                for (int i = 0; i < attrsJsonArray.length(); i++) {
                    JSONObject jo = attrsJsonArray.getJSONObject(i);
                    AttrsModel model = new AttrsModel();
                    model.setEnergyFlag(jo.optString("energyFlag"));
                    model.setGetTime(jo.optString("getTime"));
                    model.setId(jo.optString("id"));
                    model.setLevel(jo.optString("level"));
                    model.setMsg(jo.optString("msg"));
                    list.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }
        return list;
    }


    private class MessageAdapter extends BaseAdapter<AttrsModel>{

        public MessageAdapter(Context mContext, List<AttrsModel> mDatas, int layoutId) {
            super(mContext, mDatas, layoutId);
        }

        /**
         * Binds one row: the message text is always set. The time view is set only when getTime is
         * non-empty; the text is parsed as a long and formatted by CaladerUtils.dateFormat.
         */
        @Override
        public void fillContent(ViewHolder viewHolder, AttrsModel attrsModel) {
            viewHolder.setTextViewContent(R.id.tv_msg, attrsModel.getMsg());
            if (!TextUtils.isEmpty(attrsModel.getGetTime())) {
                viewHolder.setTextViewContent(R.id.txt_time, CaladerUtils.dateFormat(Long.valueOf(attrsModel.getGetTime())));
            }
        }
    }
}
