/*
 * Lets the user choose a printing method, starts PrinterActivity with the delivery list JSON, and
 * passes the print result back to a registered PrintCallback. getInstance keeps one shared helper,
 * so a listener set once stays in place until it is replaced. Each call to getInstance swaps in
 * the latest context. Only the Bluetooth choice opens the printer screen; the USB choice shows a
 * not-supported toast.
 */
package com.obvovik.jsapi.PrintControl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

public class PrintConnectionHelper {
    private Context context = null;
    private PrintCallback listener = null;
    public PrintConnectionHelper(Context context){
        this.context = context;
    }

    private static PrintConnectionHelper instance = null;

    public static PrintConnectionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrintConnectionHelper(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * printStr, the delivery list JSON, is forwarded to openPrinterActivity.
     */
    public void showConnectionDialog(final String printStr){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(new String[]{"蓝牙打印", "USB打印"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index follows the order of the items array: 0 is Bluetooth printing and 1 is
                // USB printing.
                if(which == 0){
                    openPrinterActivity(printStr);    //蓝牙打印
                }else if(which == 1){
                    showNotSupported();
                }
            }
        });
        builder.setTitle("选择连接方式");
        builder.create().show();
    }

    public void openPrinterActivity(String printStr){
        Intent serverIntent = new Intent(context, PrinterActivity.class);
        // The key must match the "printStr" key that PrinterActivity.printDeliveryList reads back
        // from getIntent().
        serverIntent.putExtra("printStr",printStr);
        context.startActivity(serverIntent);
    }

    public void showNotSupported(){
        Toast.makeText(context,"暂不支持！",Toast.LENGTH_SHORT).show();
    }

    public void setListener(PrintCallback listener){
        this.listener = listener;
    }
    public void notifyPrintResult(boolean isError,String printString){
        // With no listener registered the result is dropped without any error.
        if(listener != null){
            if(isError)
                listener.onError();
            else listener.onSuccess();
        }
    }
}
