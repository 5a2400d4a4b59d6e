// Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app, billing), whose real aar waits for the
// Alipay app: chooses the sandbox or the online Alipay for the payments that follow.
package com.alipay.sdk.app;

import android.util.Log;

public class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static synchronized void setEnv(EnvEnum value) {
        Log.d("EnvUtils", "setEnv " + value);
        env = value;
    }

    static synchronized EnvEnum getEnv() {
        return env;
    }
}
