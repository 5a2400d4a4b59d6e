// Stand-in for the Pangle/GroMore ad SDK's TTAdManager (com.bytedance.sdk.openadsdk): makes the loader.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        Log.d("TTAdManager", "createAdNative " + context);
        return new TTAdNative(context);
    }
}
