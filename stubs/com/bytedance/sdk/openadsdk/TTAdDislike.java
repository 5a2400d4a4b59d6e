// Stand-in for the Pangle/GroMore ad SDK's TTAdDislike (com.bytedance.sdk.openadsdk): the "not interested" choice on an ad.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);

        void onCancel();

        void onShow();
    }
}
