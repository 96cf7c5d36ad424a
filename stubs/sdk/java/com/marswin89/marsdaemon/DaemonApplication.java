// Stand-in for the MarsDaemon keep-alive library, which can't be had here: it only hands the base
// context on and reads the configuration; it starts no guard processes.
package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;

public abstract class DaemonApplication extends Application {
    protected DaemonConfigurations configurations;

    @Override
    protected final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attachBaseContextByDaemon(base);
        configurations = getDaemonConfigurations();
    }

    public void attachBaseContextByDaemon(Context base) {
    }

    protected abstract DaemonConfigurations getDaemonConfigurations();
}
