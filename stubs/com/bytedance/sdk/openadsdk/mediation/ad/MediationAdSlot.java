// Stand-in for the GroMore mediation SDK's MediationAdSlot (com.bytedance.sdk.openadsdk.mediation.ad): extra load options.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public class MediationAdSlot {
    final Map<String, Object> extras = new HashMap<>();

    @Override
    public String toString() {
        return extras.toString();
    }

    public static class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setExtraObject(String key, Object value) { slot.extras.put(key, value); return this; }

        public MediationAdSlot build() {
            return slot;
        }
    }
}
