/*
 * Forwards connectivity-change broadcasts to a single static listener and ignores every other
 * action.
 */
package com.beldarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 网络变化广播接收者（阅读页下载面板在运行时注册）：网络连接变化时通知监听者。
 * 监听者是静态的，任一实例上 setListener 都对所有实例生效。
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    private static ReceiverListener listener;

    public NetworkConnectChangedReceiver() {
    }

    public void setListener(ReceiverListener receiverListener) {
        listener = receiverListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, or arriving when no listener is set, are dropped
        // without effect.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && listener != null) {
            listener.onNetworkChanged(context, intent);
        }
    }

    public interface ReceiverListener {
        void onNetworkChanged(Context context, Intent intent);
    }
}
