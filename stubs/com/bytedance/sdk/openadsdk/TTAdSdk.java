// Stand-in for the Pangle/GroMore ad SDK's entry TTAdSdk (com.bytedance.sdk.openadsdk), which no registry serves:
// init keeps the config, start succeeds once init had an app id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdSdk {
    private static final String TAG = "TTAdSdk";
    private static TTAdConfig s_config;
    private static boolean s_ready;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        Log.d(TAG, "init " + config);
        s_config = config;
        s_ready = false;
    }

    public static void start(Callback callback) {
        Log.d(TAG, "start");
        if (s_config == null || s_config.appId == null || s_config.appId.isEmpty()) {
            callback.fail(4000, "init with an app id first");
            return;
        }
        s_ready = true;
        callback.success();
    }

    public static boolean isSdkReady() {
        Log.d(TAG, "isSdkReady " + s_ready);
        return s_ready;
    }

    public static TTAdManager getAdManager() {
        Log.d(TAG, "getAdManager");
        return new TTAdManager();
    }

    static boolean ready() {
        return s_ready;
    }

    // Tests only: the network, its own unit id and the eCPM (cents) that the mediation's waterfall
    // (kept on the GroMore server in the real SDK) fills the next loads with; a null unit id means
    // the slot's own code id. Until set: pangle at "0".
    static String s_fillSdkName = "pangle";
    static String s_fillSlotId = null;
    static String s_fillEcpm = "0";

    public static void setFill(String sdkName, String slotId, String ecpm) {
        s_fillSdkName = sdkName;
        s_fillSlotId = slotId;
        s_fillEcpm = ecpm;
    }
}
