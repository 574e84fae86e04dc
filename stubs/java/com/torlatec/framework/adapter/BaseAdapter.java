package com.torlatec.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's framework piece adapter.BaseAdapter: a list adapter over a List of
 * items. Each row is inflated from layoutId once and keeps a ViewHolder in its tag; subclasses
 * fill a row in fillContent. getItems() is the adapter's own list, so changes to it show after
 * notifyDataSetChanged().
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected int layoutId;

    public BaseAdapter(Context context, List<T> datas, int layoutId) {
        this.mContext = context;
        this.mDatas = datas == null ? new ArrayList<T>() : datas;
        this.layoutId = layoutId;
    }

    public abstract void fillContent(ViewHolder viewHolder, T item);

    public List<T> getItems() {
        return mDatas;
    }

    /** Appends the items; a null list adds nothing. */
    public void addItems(List<T> items) {
        if (items != null) {
            mDatas.addAll(items);
        }
    }

    public void addItem(T item) {
        mDatas.add(item);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        fillContent(holder, getItem(position));
        return convertView;
    }
}
