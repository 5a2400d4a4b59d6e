// Stand-in for the GroMore mediation SDK's MediationAdEcpmInfo (com.bytedance.sdk.openadsdk.mediation.manager):
// which network filled an ad, its own unit id and the eCPM in cents as a string.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {
    private final String sdkName;
    private final String slotId;
    private final String ecpm;

    public MediationAdEcpmInfo(String sdkName, String slotId, String ecpm) {
        this.sdkName = sdkName;
        this.slotId = slotId;
        this.ecpm = ecpm;
    }

    public String getSdkName() { return sdkName; }

    public String getSlotId() { return slotId; }

    public String getEcpm() { return ecpm; }
}
