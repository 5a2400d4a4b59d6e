// Stand-in for the GroMore mediation SDK's per-ad manager (com.bytedance.sdk.openadsdk.mediation.manager),
// which an ad's getMediationManager() returns: the shown ad's eCPM info, and its release.
package com.bytedance.sdk.openadsdk.mediation.manager;

import android.util.Log;

public class MediationManager {
    private final MediationAdEcpmInfo info;

    public MediationManager(MediationAdEcpmInfo info) {
        this.info = info;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        Log.d("MediationManager", "getShowEcpm sdkName=" + info.getSdkName() + " slotId=" + info.getSlotId() + " ecpm=" + info.getEcpm());
        return info;
    }

    public void destroy() {
        Log.d("MediationManager", "destroy slotId=" + info.getSlotId());
    }
}
