package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the keep-alive daemon library's DaemonApplication: asks the app for its process
 * configuration when the base context is attached and keeps it. It starts no extra processes;
 * the services and receivers named there run as the manifest declares them.
 */
public abstract class DaemonApplication extends Application {

    protected DaemonConfigurations mConfigurations;

    protected abstract DaemonConfigurations getDaemonConfigurations();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mConfigurations = getDaemonConfigurations();
    }
}
