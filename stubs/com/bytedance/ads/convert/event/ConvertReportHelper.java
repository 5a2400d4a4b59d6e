// Stand-in for the BDConvert ad conversion SDK's event reporting (com.bytedance.ads.convert.event): each event is logged.
package com.bytedance.ads.convert.event;

import android.util.Log;

import org.json.JSONObject;

public class ConvertReportHelper {
    private static final String TAG = "ConvertReportHelper";

    /**
     * This only logs; the SDK's own helper reports the purchase to the ad platform.
     */
    public static void onEventPurchase(String contentType, String contentName, String currency, int amount,
                                       String orderId, String extra, boolean isSucceed, int errorCode) {
        Log.d(TAG, "onEventPurchase " + contentType + " " + contentName + " " + currency + " " + amount + " "
                + orderId + " " + extra + " " + isSucceed + " " + errorCode);
    }

    public static void onEventRegister(String method, boolean isSucceed) {
        Log.d(TAG, "onEventRegister " + method + " " + isSucceed);
    }

    public static void onEventV3(String event, JSONObject properties) {
        Log.d(TAG, "onEventV3 " + event + " " + properties);
    }
}
