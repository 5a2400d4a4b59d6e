// Stand-in for the Pangle/GroMore ad SDK's TTAdConfig (com.bytedance.sdk.openadsdk), which no registry serves.
package com.bytedance.sdk.openadsdk;

import android.util.Log;

public class TTAdConfig {
    String appId;
    String appName;
    boolean debug;
    boolean supportMultiProcess;
    TTCustomController customController;
    boolean useMediation;

    @Override
    public String toString() {
        return "appId=" + appId + " appName=" + appName + " debug=" + debug + " supportMultiProcess=" + supportMultiProcess
                + " useMediation=" + useMediation
                + " privacy=" + (customController == null ? null : customController.userPrivacyConfig())
                + " alist=" + (customController != null && customController.alist());
    }

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }

        public Builder appName(String appName) { config.appName = appName; return this; }

        public Builder debug(boolean debug) { config.debug = debug; return this; }

        public Builder supportMultiProcess(boolean support) { config.supportMultiProcess = support; return this; }

        public Builder customController(TTCustomController controller) { config.customController = controller; return this; }

        public Builder useMediation(boolean use) { config.useMediation = use; return this; }

        public TTAdConfig build() {
            Log.d("TTAdConfig", "build " + config);
            return config;
        }
    }
}
