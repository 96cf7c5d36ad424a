package com.obvovik.push.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.ttstorage.ttapplication;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送（记录已经注册的设备id）
 */
public class XiaomiPushMessageReceiver extends PushMessageReceiver {
    private String regId;
    private String alias;
    private String topic;
    private String userAccount;
    private String subject;
    private String category;

    private static final String TAG = "XiaomiPushMessageReceiver";

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // When both alias and topic are non-empty, only alias changes and topic keeps its earlier
        // value.
        if (!TextUtils.isEmpty(message.getAlias())) {//别名
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getTopic())) {//主题
            topic = message.getTopic();
        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Same precedence as above: alias wins over topic.
        if (!TextUtils.isEmpty(message.getAlias())) {//别名
            alias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getTopic())) {//主题
            topic = message.getTopic();
        }

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // cmdArg1 is null when the argument list is null or empty, so a successful register can
        // still leave regId null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        if ("register".equals(command)) {//注册
            // This path only records regId and sends no broadcast; listeners are notified from
            // onReceiveRegisterResult alone.
            if (message.getResultCode() == 0L) {//注册成功
                regId = cmdArg1;//记录注册的regId，regId为设备id
            } else {
                Log.e(TAG, "onCommandResult other message:");
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        // Broadcasts only for a register command whose result code is 0, using the same action and key as
        // the Huawei receiver.
        if ("register".equals(command)) {//注册
            if (message.getResultCode() == 0L) {//注册成功
                regId = cmdArg1;//记录注册的regId
                //广播注册得到的regId
                Intent intent = new Intent(ttapplication.ACTION_PUSH_REGISTRATION_ID);
                Bundle bundle = new Bundle();
                bundle.putString("REGISTRATIONID", regId);
                intent.putExtras(bundle);
                // TTReceiver is declared in the manifest: name the app so the broadcast reaches it.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            } else {
                //注册失败
                Log.e(TAG, "message.getResultCode other message:");
            }
        } else {
            // Every command other than register lands here, not only failed ones.
            Log.e(TAG,"MiPushClient.COMMAND_REGISTER fail:");
        }
    }
}
