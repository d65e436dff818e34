/*
 * Stand-in for the statistics SDK's com.baidu.mobstat.StatService (the SDK is not available here,
 * and nothing is sent anywhere): each event and the send policy are written to the log, tag "StatService".
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public final class StatService {

    private static final String TAG = "StatService";

    private StatService() {
    }

    public static void onEvent(Context context, String eventId, String label, int acc) {
        Log.i(TAG, "event " + eventId + " label=" + label + " acc=" + acc);
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean wifiOnly) {
        Log.i(TAG, "send strategy " + strategy + " interval=" + interval + " wifiOnly=" + wifiOnly);
    }
}
