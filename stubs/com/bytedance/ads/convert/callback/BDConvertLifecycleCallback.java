// Stand-in for the BDConvert ad conversion SDK's lifecycle callback (com.bytedance.ads.convert.callback).
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {
    void onOtherError(int errCode, Throwable e);

    void onEventSendFailure(String eventName, int errCode, String errMsg, Throwable e);

    void onInitFailure(int errCode, Throwable e);

    void onInitSuccess();

    void onEventSendSuccess(String eventName, String logId);
}
