// Stand-in for the MarsDaemon keep-alive library, which can't be had here: it hands the base
// context on and reads the configuration. It forks no guard processes: when the application starts
// it starts the two configured services in the app's one process (the persistent one, then the
// assistant) and tells the listener, so the services that the library would keep alive run.
package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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

    @Override
    public void onCreate() {
        super.onCreate();
        if (configurations == null) {
            return;
        }
        if (startService(configurations.persistentConfig) && configurations.listener != null) {
            configurations.listener.onPersistentStart(this);
        }
        if (startService(configurations.daemonAssistantConfig) && configurations.listener != null) {
            configurations.listener.onDaemonAssistantStart(this);
        }
    }

    private boolean startService(DaemonConfigurations.DaemonConfiguration config) {
        if (config == null || config.serviceName == null) {
            return false;
        }
        try {
            return startService(new Intent().setComponent(new ComponentName(this, config.serviceName))) != null;
        } catch (RuntimeException e) {
            // e.g. IllegalStateException: a background start is refused from Android 8 on
            Log.w("MarsDaemon", "could not start " + config.serviceName + ": " + e);
            return false;
        }
    }
}
