// Stand-in for the Pangle/GroMore ad SDK's TTAdConstant (com.bytedance.sdk.openadsdk): ad orientations.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;
}
