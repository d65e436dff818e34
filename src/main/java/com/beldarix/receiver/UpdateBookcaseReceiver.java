/*
 * Passes every broadcast it receives, with no check on the action, to the listener given at
 * construction.
 */
package com.beldarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 书架更新广播接收者：收到 "com.ebookcase.action"（刷新书架、切换用户、下载进度）
 * 和网络变化广播后，交给注册它的书架页面处理
 */
public class UpdateBookcaseReceiver extends BroadcastReceiver {

    private ReceiverListener listener;

    public UpdateBookcaseReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, every broadcast is ignored.
        if (listener != null) {
            listener.onReceive(context, intent);
        }
    }

    public interface ReceiverListener {
        void onReceive(Context context, Intent intent);
    }
}
