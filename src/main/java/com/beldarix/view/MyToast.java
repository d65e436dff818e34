/*
 * Shows short toasts through one static slot: each new message cancels the one before it.
 */
package com.beldarix.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 自定义Toast：同一时间只显示一条，新消息直接替换旧消息
 */
public class MyToast {

    private static Toast toast;

    /**
     * @param yOffset 距离屏幕底部的偏移量(dp)
     */
    public static void show(Context context, String msg, int yOffset) {
        if (context == null || msg == null) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        // Built on the application context so the stored toast holds no activity.
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        float density = context.getResources().getDisplayMetrics().density;
        // The offset is converted from dp to px and truncated: 200 dp at density 2.0 is 400 px
        // above the bottom.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (yOffset * density));
        toast.show();
    }

    public static void showToast(Context context, String msg) {
        show(context, msg, 200);
    }
}
