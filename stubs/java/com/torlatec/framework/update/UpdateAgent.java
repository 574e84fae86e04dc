package com.torlatec.framework.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * Stand-in for the maker's framework piece update.UpdateAgent: shows the update dialog with the
 * new version and its notes. Its update button hands the download address to the system (a
 * browser downloads the package); a forced update has no cancel button and cannot be cancelled.
 */
public class UpdateAgent {

    private final Context context;
    private final UpdateConfig config;

    public UpdateAgent(Context context) {
        this(context, new UpdateConfig());
    }

    public UpdateAgent(Context context, UpdateConfig config) {
        this.context = context;
        this.config = config;
    }

    public void showUpdateDialog(final UpdateResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本 V" + response.getVersion())
                .setMessage(response.getNotes())
                .setCancelable(!config.isUpdateForce())
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(response.getDownload_url())) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(response.getDownload_url()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                });
        if (!config.isUpdateForce()) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }
}
