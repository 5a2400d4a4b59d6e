// Stand-in for the Pangle/GroMore ad SDK's loader TTAdNative (com.bytedance.sdk.openadsdk): each load
// delivers one ad on the main thread, filled as TTAdSdk.setFill says; a slot without code id, or a
// load before the SDK started, answers onError.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public class TTAdNative {
    private static final String TAG = "TTAdNative";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        Log.d(TAG, "loadBannerExpressAd " + slot);
        MediationManager manager = fill(slot, listener::onError);
        if (manager == null) return;
        TTNativeExpressAd ad = new TTNativeExpressAd(context, slot, manager);
        handler.post(() -> listener.onNativeExpressAdLoad(Collections.singletonList(ad)));
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        Log.d(TAG, "loadRewardVideoAd " + slot);
        MediationManager manager = fill(slot, listener::onError);
        if (manager == null) return;
        TTRewardVideoAd ad = new TTRewardVideoAd(manager);
        handler.post(() -> {
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        Log.d(TAG, "loadFullScreenVideoAd " + slot);
        MediationManager manager = fill(slot, listener::onError);
        if (manager == null) return;
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd(manager);
        handler.post(() -> {
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    /**
     * Ads here are built from the setFill values without any request; the real SDK fetches them
     * over the network.
     */
    private MediationManager fill(AdSlot slot, BiConsumer<Integer, String> listener) {
        String error = !TTAdSdk.ready() ? "sdk not started"
                : (slot.codeId == null || slot.codeId.isEmpty()) ? "empty code id" : null;
        if (error != null) {
            handler.post(() -> listener.accept(-1, error));
            return null;
        }
        String slotId = TTAdSdk.s_fillSlotId == null ? slot.codeId : TTAdSdk.s_fillSlotId;
        return new MediationManager(new MediationAdEcpmInfo(TTAdSdk.s_fillSdkName, slotId, TTAdSdk.s_fillEcpm));
    }
}
