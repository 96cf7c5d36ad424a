/*
 * Broadcast receiver with an empty constructor and an empty onReceive, so every broadcast it gets
 * is dropped.
 */
package com.obvovik.ttstorage.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {
    public BluetoothReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
