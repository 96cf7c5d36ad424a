/*
 * A service that does nothing but run: START_STICKY asks the system to restart it after it is
 * killed, and a null binder refuses binding.
 */
package com.obvovik.ttstorage.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service of the keep-alive daemon's second process: it only has to run, and be restarted.
 */
public class DeamonService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
