/*
 * Shows a popup with a title, a message and OK and cancel buttons, 80% of the screen wide. The
 * constructor inflates the layout and sets the window properties, and showCentered places the
 * popup below an anchor view. Each button closes the popup and then calls the optional
 * DialogCallback.
 */
package com.obvovik.ttstorage.View;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvovik.ttstorage.R;

public class AlertPopup extends PopupWindow {

    private Context context;
    private TextView titleText;
    private TextView messageText;
    private View okButton,cancelButton;

    /**
     * Optional: while it is null, either button only dismisses the popup.
     */
    private DialogCallback callback;

    public AlertPopup(Context context){
        super(context);
        this.context = context;
        initViews();
    }

    // 初始化视图
    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        setContentView(view);
        initWindow();

        titleText = (TextView) view.findViewById(R.id.tv_dialog_alert_Title);
        messageText = (TextView) view.findViewById(R.id.tv_dialog_alert_message);

        okButton = view.findViewById(R.id.btn_dialog_alert_ok);
        cancelButton = view.findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the callback, so it is already closed by the time
                // onOk runs.
                dismiss();
                if (callback != null) {
                    callback.onOk();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    // 初始化窗口属性
    private void initWindow() {
        // A fully transparent background lets only the inflated layout's own shapes show. With
        // focusable and outside-touchable set, a touch outside the content also closes the popup.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Example: a 1080 px wide display gives a popup 864 px wide.
        setWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
    }

    // 显示窗口
    public void showCentered(View anchorView) {
        // Example: with an anchor 1080 px wide and a popup 864 px wide, (1080 - 864) / 2 = 108.
        // The popup is shifted 108 px right and drawn 20 px below the anchor. Math.abs keeps the
        // offset non-negative when the popup is wider than the anchor.
        int xOffset = Math.abs((anchorView.getWidth() - this.getWidth()) / 2);
        showAsDropDown(anchorView, xOffset, 20);
    }

    // 设置回调接口
    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    // 弹窗回调接口
    public interface DialogCallback {
        void onOk();
        void onCancel();
    }
}
