/*
 * Shows the help screen from the activity_help layout and holds no state of its own. It sets the
 * injected action bar's title to 帮助 and gives it a back icon. Clicking that icon finishes the
 * activity.
 */
package com.torlatec.ironking.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.torlatec.framework.actionbar.Action;
import com.torlatec.framework.actionbar.ActionBar;
import com.torlatec.framework.actionbar.ActionItem;
import com.torlatec.ironking.R;
import com.torlatec.ironking.ui.BaseActivity;

/**
 * 帮助<br/>
 */
public class HelpActivity extends BaseActivity {
    @ViewInject(R.id.actionbar)
    ActionBar mActionBar;

    @Override
    public int onCreateResource() {
        return R.layout.activity_help;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mActionBar.setActionbarTitle("帮助");
        // The home action is the only input this screen handles; its listener just calls finish,
        // so nothing is saved or passed back.
        mActionBar.setHomeAction(new ActionItem(Action.ActionMode.Image, R.drawable.ic_actionbar_back_selector,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }));
    }
}
