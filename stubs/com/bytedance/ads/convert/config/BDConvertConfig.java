// Stand-in for the BDConvert ad conversion SDK's config (com.bytedance.ads.convert.config).
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

public class BDConvertConfig {
    private boolean autoSendLaunchEvent;
    private boolean enableLog;
    private boolean playSessionEnable;
    private boolean enableOAID;
    private BDConvertLifecycleCallback lifecycleCallback;

    public void setAutoSendLaunchEvent(boolean value) { autoSendLaunchEvent = value; }

    public void setEnableLog(boolean value) { enableLog = value; }

    public void setPlaySessionEnable(boolean value) { playSessionEnable = value; }

    public void setEnableOAID(boolean value) { enableOAID = value; }

    public void setLifecycleCallback(BDConvertLifecycleCallback callback) { lifecycleCallback = callback; }

    public BDConvertLifecycleCallback getLifecycleCallback() { return lifecycleCallback; }

    @Override
    public String toString() {
        return "autoSendLaunchEvent=" + autoSendLaunchEvent + " enableLog=" + enableLog
                + " playSessionEnable=" + playSessionEnable + " enableOAID=" + enableOAID;
    }
}
