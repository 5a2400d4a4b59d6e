// Stand-in for the Pangle/GroMore ad SDK's TTCustomController (com.bytedance.sdk.openadsdk): the app's privacy answers, read at init.
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public abstract class TTCustomController {
    public abstract Map<String, Object> userPrivacyConfig();

    public abstract boolean alist();
}
