// Stand-in for the Pangle/GroMore ad SDK's AdSlot (com.bytedance.sdk.openadsdk): what a load asks for.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    String codeId;
    int imageWidth;
    int imageHeight;
    float expressWidth;
    float expressHeight;
    boolean autoPlay;
    int orientation;
    MediationAdSlot mediationAdSlot;

    @Override
    public String toString() {
        return "codeId=" + codeId + " image=" + imageWidth + "x" + imageHeight + " express=" + expressWidth + "x" + expressHeight
                + " autoPlay=" + autoPlay + " orientation=" + orientation + " mediation=" + mediationAdSlot;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }

        public Builder setImageAcceptedSize(int width, int height) { slot.imageWidth = width; slot.imageHeight = height; return this; }

        public Builder setExpressViewAcceptedSize(float width, float height) { slot.expressWidth = width; slot.expressHeight = height; return this; }

        public Builder setIsAutoPlay(boolean autoPlay) { slot.autoPlay = autoPlay; return this; }

        public Builder setOrientation(int orientation) { slot.orientation = orientation; return this; }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) { slot.mediationAdSlot = mediationAdSlot; return this; }

        public AdSlot build() {
            return slot;
        }
    }
}
