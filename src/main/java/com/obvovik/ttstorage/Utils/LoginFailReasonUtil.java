/*
 * Shows login-failure dialogs with the given reason. failLoginCallback sends the user back to
 * LoginActivity with action logout, whether OK is pressed or the dialog is cancelled, and closes
 * the current screen. failLogin only shows the message.
 */
package com.obvovik.ttstorage.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvovik.ttstorage.View.LoginActivity;
import com.obvovik.ttstorage.View.MainActivity;

public class LoginFailReasonUtil {
    private Context mContext = null;
    public LoginFailReasonUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * mContext must be a MainActivity, because both handlers cast it to call closeActivity. Both
     * handlers do the same thing, so a back press and OK end the same way.
     */
    public  void failLoginCallback(String reason){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("登录失败").setMessage(reason).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(mContext, LoginActivity.class);
                it.putExtra("action", "logout");
                mContext.startActivity(it);
                ((MainActivity) mContext).closeActivity();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Intent it = new Intent(mContext, LoginActivity.class);
                it.putExtra("action", "logout");
                mContext.startActivity(it);
                ((MainActivity) mContext).closeActivity();
            }
        });
        builder.show();

    }

    public  void failLogin(String reason){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // A null listener lets the button just dismiss the dialog.
        builder.setTitle("登录失败").setMessage(reason).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null);
        builder.show();
    }
}
