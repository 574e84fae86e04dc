/*
 * Lists the logged-in user's safety-warning push records from JPushDao in a swipe-menu list, and
 * lets the user open, mark read or delete them. initView wires the swipe delete item and the click
 * handlers, then loadData fills PushAdapter and posts a ViewEvent saying whether the list has
 * content. Each change to read state or to the stored records is saved through JPushDao, refreshes
 * the adapter and posts UpdateUnReadMessageCountEvent so unread counts can refresh. Bus events
 * switch edit mode (EditEvent), which shows checkboxes and the bulk-action bar, or reload the list
 * when a JPushTable is posted. Every deletion and the mark-all-read action wait for a confirmation
 * dialog.
 */
package com.torlatec.ironking.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.adapter.BaseAdapter;
import com.torlatec.framework.adapter.ViewHolder;
import com.torlatec.framework.dialog.CommonDialogFragment;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.utils.ToastUtils;
import com.torlatec.framework.widget.GlobalLoadAndEmptyView;
import com.torlatec.ironking.R;
import com.torlatec.ironking.bizz.LoginManager;
import com.torlatec.ironking.db.JPushTable;
import com.torlatec.ironking.db.dao.JPushDao;
import com.torlatec.ironking.event.EditEvent;
import com.torlatec.ironking.event.UpdateUnReadMessageCountEvent;
import com.torlatec.ironking.event.ViewEvent;
import com.torlatec.ironking.ui.BaseFragment;
import com.torlatec.ironking.ui.activity.MessageActivity;
import com.torlatec.ironking.ui.swipemenu.Mode;
import com.torlatec.ironking.ui.swipemenu.SwipeMenu;
import com.torlatec.ironking.ui.swipemenu.SwipeMenuCreator;
import com.torlatec.ironking.ui.swipemenu.SwipeMenuItem;
import com.torlatec.ironking.ui.swipemenu.SwipeMenuListView;
import com.torlatec.ironking.util.CaladerUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class SafeWarningMessageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    @ViewInject(R.id.rllaout_delete)
    RelativeLayout mDeleteRllayout;
    @ViewInject(R.id.txt_readed)
    TextView mReadedTxt;
    @ViewInject(R.id.txt_delete)
    TextView mDeleteTxt;
    @ViewInject(R.id.list_jpush)
    SwipeMenuListView mJpushLv;
    @ViewInject(R.id.empty_view)
    private GlobalLoadAndEmptyView mEmptyView;
    @ViewInject(R.id.content_view)
    RelativeLayout mContentRllayout;

    /**
     * Created in loadData; the validate methods check it for null, but the click and event
     * handlers assume initView has already run.
     */
    PushAdapter pushAdapter;

    @Override
    public int onCreateResource() {
        return R.layout.fragment_safewarning_message;
    }

    /**
     * 加载数据并填充视图
     *
     * @param savedInstanceState
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        // Each row gets one menu item, a red delete button 90 dp wide, so it is always index 0 in
        // the menu click callback.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        mJpushLv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only index 0 exists, since the creator adds a single item.
                switch (index) {
                    case 0:
                        // The list position maps straight to the adapter item because the adapter
                        // is set directly on this list.
                        JPushTable pushTable = (JPushTable) pushAdapter.getItem(position);
                        deleteCallBack(pushTable);
                        break;
                }
                return false;
            }
        });
        // Row taps open the message; EditEvent removes this listener while items are being chosen
        // and restores it afterwards.
        mJpushLv.setOnItemClickListener(this);
        mJpushLv.setMenuCreator(creator);
        // ENABLE allows swiping rows open; edit mode sets DISABLE so swipes don't compete with the
        // checkboxes.
        mJpushLv.setMode(Mode.ENABLE);
        mReadedTxt.setOnClickListener(this);
        mDeleteTxt.setOnClickListener(this);
        // Runs last, after the listeners exist, so the first bind already has click handling.
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only an unread record is switched to read; an already-read one keeps its value.
        JPushTable msgModel = (JPushTable) parent.getItemAtPosition(position);
        if (msgModel.getIsRead() == JPushTable.DEFAULT_READ_VALUE) {
            msgModel.setIsRead(JPushTable.BEEN_READED_VALUE);
        }
        // Saved even when nothing changed, so opening always writes the record back.
        JPushDao.getInstance().save(msgModel);
        pushAdapter.notifyDataSetChanged();
        // Posted after the save so listeners recounting unread items see the new state.
        BusProvider.getInstance().post(new UpdateUnReadMessageCountEvent());
        Intent intent = new Intent(mContext, MessageActivity.class);
        intent.putExtra("msgModel", msgModel);
        startActivity(intent);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Bound before loading so the empty view controls the content area when
        // validateContentView runs.
        mEmptyView.bindView(mContentRllayout);

        String username = LoginManager.getInstance().getUserName();
        List<JPushTable> pushlist = JPushDao.getInstance().getWarnData(username);
        // Starting from a new ArrayList gives the adapter a list that the later remove, removeAll
        // and clear calls can change.
        pushAdapter = new PushAdapter(mContext, new ArrayList<JPushTable>(), R.layout.item_lv_editmsg);
        pushAdapter.addItems(pushlist);
        mJpushLv.setAdapter(pushAdapter);

        validateContentView();
    }

    /**
     * Used on first load and reload: besides toggling the empty view, it posts ViewEvent(true)
     * when there are items and ViewEvent(false) when the list is empty.
     */
    private void validateContentView() {
        if (pushAdapter != null) {
            if (pushAdapter.getCount() > 0) {
                mEmptyView.success();
                BusProvider.getInstance().post(new ViewEvent(true));
            } else {
                mEmptyView.showEmptyView();
                BusProvider.getInstance().post(new ViewEvent(false));
            }
        }
    }

    /**
     * The delete paths use this variant, which only toggles the empty view and posts no ViewEvent.
     */
    private void validateDeleteActionContentView() {
        if (pushAdapter != null) {
            if (pushAdapter.getCount() > 0) {
                mEmptyView.success();

            } else {
                mEmptyView.showEmptyView();
            }
        }
    }

    /**
     * dp转px
     *
     * @param dp
     * @return 向下取整
     */
    private int dp2px(int dp) {
        // applyDimension returns a float and the cast truncates it, e.g. 90 dp at density 2.625
        // gives 236.25, stored as 236 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_readed:
                beReadCallBack();
                break;
            case R.id.txt_delete:
                // Bulk delete gathers the items whose checkbox wrote true into them through the
                // adapter's listener.
                List<JPushTable> list = pushAdapter.getItems();
                List<JPushTable> results = new ArrayList<>();
                for (JPushTable jt : list) {
                    if (jt.isChecked()) {
                        results.add(jt);
                    }
                }
                // An empty selection opens no dialog and only shows a toast asking the user to
                // pick items.
                if (!results.isEmpty()) {
                    deleteListCallBack(results);
                } else {
                    ToastUtils.showToast(mContext, "请选择要删除的项");
                }
                break;
        }

    }

    /**
     * 删除回调
     *
     * @param jPushTable
     */
    private void deleteCallBack(final JPushTable jPushTable) {
        // Nothing is deleted until the positive button is pressed; cancelling leaves the database
        // and the list untouched.
        CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance("提示", "要删除安全告警记录吗（删除后将不可恢复）？", new String[]{"确认", "取消"});
        commonDialogFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The record goes from the database by id, then the same object is removed from
                // the adapter's list so the screen matches storage.
                JPushDao.getInstance().deleteById(jPushTable.getId());
                pushAdapter.getItems().remove(jPushTable);
                pushAdapter.notifyDataSetChanged();
                ToastUtils.showToast(mContext, "删除成功");
                // The deleted record may have been unread, so the count is refreshed.
                BusProvider.getInstance().post(new UpdateUnReadMessageCountEvent());
                validateDeleteActionContentView();
            }
        });
        commonDialogFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * 删除列表回调
     *
     * @param updatelist
     */
    private void deleteListCallBack(final List<JPushTable> updatelist) {
        CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance("提示", "要删除安全告警记录吗（删除后将不可恢复）？", new String[]{"确认", "取消"});
        commonDialogFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same chosen objects are deleted from storage and then removed from the
                // adapter's list.
                JPushDao.getInstance().deleteRecords(updatelist);
                pushAdapter.getItems().removeAll(updatelist);
                pushAdapter.notifyDataSetChanged();
                ToastUtils.showToast(mContext, "删除成功");
                BusProvider.getInstance().post(new UpdateUnReadMessageCountEvent());
                validateDeleteActionContentView();
            }
        });
        commonDialogFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * 全部已读回调
     */
    private void beReadCallBack() {
        CommonDialogFragment commonDialogFragment = CommonDialogFragment.newInstance("提示", "确认全部已读吗？", new String[]{"确认", "取消"});
        commonDialogFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Works on the adapter's items, which are the records loaded for the current user.
                List<JPushTable> list = pushAdapter.getItems();
                for (JPushTable jt : list) {
                    // Only unread records are changed and saved, so already-read ones cause no
                    // database write.
                    if (jt.getIsRead() == JPushTable.DEFAULT_READ_VALUE) {
                        jt.setIsRead(JPushTable.BEEN_READED_VALUE);
                        JPushDao.getInstance().save(jt);
                    }
                }
                pushAdapter.notifyDataSetChanged();
                BusProvider.getInstance().post(new UpdateUnReadMessageCountEvent());
            }
        });
        commonDialogFragment.show(getFragmentManager(), "dialog");
    }

    @Subscribe
    public void onEventMainThread(EditEvent event) {
        // Entering edit mode turns off swiping and shows the bulk read/delete bar; leaving it
        // reverses both.
        mJpushLv.setMode(event.isEditable() ? Mode.DISABLE : Mode.ENABLE);
        mDeleteRllayout.setVisibility(event.isEditable() ? View.VISIBLE : View.GONE);
        // The adapter flag decides in fillContent whether checkboxes show and arrows hide.
        pushAdapter.setEditable(event.isEditable());

        if (event.isEditable()) {
            // isChecked is never set to true in this class, so every rebind shows each item's own
            // choice, and edit mode starts with none chosen.
            pushAdapter.isChecked = false;
            for (JPushTable jt : pushAdapter.getItems()) {
                jt.setChecked(false);
            }
            // With no item listener, tapping a row while choosing items does not open a message.
            mJpushLv.setOnItemClickListener(null);
        } else {
            mJpushLv.setOnItemClickListener(this);
        }
        pushAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEventMainThread(JPushTable table) {

        String username = LoginManager.getInstance().getUserName();
        List<JPushTable> pushlist = JPushDao.getInstance().getWarnData(username);
        // Clearing and refilling keeps the same list instance the adapter already holds.
        pushAdapter.getItems().clear();
        pushAdapter.addItems(pushlist);
        pushAdapter.notifyDataSetChanged();

        // Reloads use the variant that posts ViewEvent, so a list that gains its first item
        // reports content again.
        validateContentView();
    }

    /**
     * Binds one JPushTable per row; the checkbox state lives in each item, not in the row view, so
     * it survives view recycling.
     */
    private class PushAdapter extends BaseAdapter<JPushTable> {
        private boolean isEditable = false;
        /**
         * When true, fillContent leaves each recycled checkbox as it was instead of showing the
         * item's choice.
         */
        private boolean isChecked = false;

        public PushAdapter(Context mContext, List<JPushTable> mDatas, int layoutId) {
            super(mContext, mDatas, layoutId);
        }

        public void setEditable(boolean editable) {
            isEditable = editable;
        }

        @Override
        public void fillContent(ViewHolder viewHolder, final JPushTable jPushTable) {
            viewHolder.setTextViewContent(R.id.txt_equipment, jPushTable.getTerminalName());
            TextView mMsgTxt = (TextView) viewHolder.getView(R.id.txt_content);
            mMsgTxt.setText(jPushTable.getMsg());
            // expTime is numeric text parsed to a Long for CaladerUtils.dateFormat; an empty value
            // leaves the time field untouched.
            if (!TextUtils.isEmpty(jPushTable.getExpTime()))
                viewHolder.setTextViewContent(R.id.txt_createtime, CaladerUtils.dateFormat(Long.valueOf(jPushTable.getExpTime())));
            // The unread marker shows only for items still at the default read value.
            viewHolder.getView(R.id.img_unread).setVisibility(jPushTable.getIsRead() == JPushTable.DEFAULT_READ_VALUE ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the arrow's space in edit mode, while the checkbox uses GONE when
            // hidden.
            viewHolder.getView(R.id.img_arrow).setVisibility(isEditable ? View.INVISIBLE : View.VISIBLE);
            final CheckBox mCheckBox = (CheckBox) viewHolder.getView(R.id.ck_box);
            mCheckBox.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            // The old listener goes first, so setting the box does not reach the item this row
            // showed before; the box then shows this item's own choice.
            mCheckBox.setOnCheckedChangeListener(null);
            if (!isChecked)
                mCheckBox.setChecked(jPushTable.isChecked());

            // The new listener captures this row's current item, so the user's choice is written
            // into the item the delete action later scans.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    jPushTable.setChecked(isChecked);
                }
            });
        }
    }
}
