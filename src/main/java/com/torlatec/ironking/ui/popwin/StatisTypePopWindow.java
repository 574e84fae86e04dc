/*
 * Shows a full-width, wrap-height popup that lists StatisTypeModel rows by name and reports the
 * row the user taps. The adapter draws each row from the model's name and checked flag.
 * onItemClick clears every flag, checks the tapped model, redraws, calls the registered listener
 * and dismisses, in that order. Selection is stored on the model objects rather than in the popup,
 * so the checked flags in the supplied list decide which row is highlighted on first display.
 */
package com.torlatec.ironking.ui.popwin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.ironking.R;
import com.torlatec.ironking.model.StatisTypeModel;

import java.util.List;

/**
 * 工单类型选择框
 */
public class StatisTypePopWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    /**
     * Adapter built over the list passed to the constructor; its items are what onItemClick
     * unchecks before marking the new choice.
     */
    private StatisListAdapter statisListAdapter;
    /**
     * May be null. In that case a tap still moves the check and closes the popup silently.
     */
    private OnTypeWorkChangedListener onTypeWorkChangedListener;

    public void setOnTypeWorkChangedListener(OnTypeWorkChangedListener onTypeWorkChangedListener) {
        this.onTypeWorkChangedListener = onTypeWorkChangedListener;
    }

    public interface OnTypeWorkChangedListener {
        void onTypeWorkChanged(StatisTypeModel statisTypeModel);
    }

    public StatisTypePopWindow(Context context, List<StatisTypeModel> list) {
        super(context);
        // Inflated without a parent, so only the explicit setWidth and setHeight below size the
        // window.
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_statis_type, null);
        ListView mListView = (ListView) contentView.findViewById(R.id.list_type);
        statisListAdapter = new StatisListAdapter(context, list, R.layout.item_lv_popstatis_type);
        mListView.setAdapter(statisListAdapter);
        mListView.setOnItemClickListener(this);
        setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        //点击外部消失
        this.setOutsideTouchable(true);
        // A non-null background lets outside taps and the back key dismiss the popup on older
        // Android.
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StatisTypeModel statisTypeModel = (StatisTypeModel) parent.getItemAtPosition(position);
        List<StatisTypeModel> models = statisListAdapter.getItems();
        // Unchecking all models first ensures that a single model is checked afterwards, whatever
        // state the list arrived in.
        for (StatisTypeModel typeModel : models) {
            typeModel.setChecked(false);
        }
        statisTypeModel.setChecked(true);
        // Forces the rows to rebind so the highlight follows the new checked flag.
        statisListAdapter.notifyDataSetChanged();
        if (onTypeWorkChangedListener != null)
            onTypeWorkChangedListener.onTypeWorkChanged(statisTypeModel);
        dismiss();
    }

    private class StatisListAdapter extends BaseAdapter<StatisTypeModel> {

        public StatisListAdapter(Context mContext, List<StatisTypeModel> mDatas, int layoutId) {
            super(mContext, mDatas, layoutId);
        }

        @Override
        public void fillContent(ViewHolder viewHolder, StatisTypeModel statisTypeModel) {
            // Checked rows get blue text and the checkmark. Unchecked rows get black text and a
            // transparent image, so a view that previously showed the checkmark is cleared.
            viewHolder.setTextViewContent(R.id.txt_title, statisTypeModel.getName());
            ((TextView) viewHolder.getView(R.id.txt_title)).setTextColor(statisTypeModel.isChecked() ? Color.parseColor("#5580dc") : Color.parseColor("#000000"));
            ((ImageView) viewHolder.getView(R.id.img_checked)).setImageResource(statisTypeModel.isChecked() ? R.mipmap.ic_checkmark : android.R.color.transparent);
        }

    }
}
