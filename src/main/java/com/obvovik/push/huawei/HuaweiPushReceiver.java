package com.obvovik.push.huawei;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.android.pushagent.api.PushEventReceiver;
import com.obvovik.ttstorage.constants.Flags;
import com.obvovik.ttstorage.ttapplication;

/**
 * 接收处理华为云推送
 */

public class HuaweiPushReceiver extends PushEventReceiver {
    @Override
    public void onToken(Context context, String token, Bundle bundle) {
        if(Flags.logEnabled){
            Log.i("tt", "获取到华为推送的token=" + token);
        }
        // Uses the same action and REGISTRATIONID key as the Xiaomi receiver, so one listener gets
        // the token from either service.
        Intent intent = new Intent(ttapplication.ACTION_PUSH_REGISTRATION_ID);
        Bundle extras = new Bundle();
        // token goes out unchecked, even when it is null or empty.
        extras.putString("REGISTRATIONID", token);
        intent.putExtras(extras);
        // TTReceiver is declared in the manifest: name the app so the broadcast reaches it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        Log.i("tt", "获取到华为推送的消息=" + context);
        return false;
    }
}
