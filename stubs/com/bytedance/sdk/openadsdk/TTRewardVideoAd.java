// Stand-in for the Pangle/GroMore ad SDK's rewarded video TTRewardVideoAd (com.bytedance.sdk.openadsdk):
// showing it plays, on the main thread, show, the watched video, the reward and close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

public class TTRewardVideoAd {
    private static final String TAG = "TTRewardVideoAd";
    private final MediationManager manager;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int amount, String aliasName, int errorCode, String msg);

        void onSkippedVideo();

        void onRewardArrived(boolean rewardVerify, int rewardType, Bundle extraInfo);
    }

    TTRewardVideoAd(MediationManager manager) {
        this.manager = manager;
    }

    public MediationManager getMediationManager() {
        return manager;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        Log.d(TAG, "setRewardAdInteractionListener");
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        Log.d(TAG, "showRewardVideoAd " + activity);
        RewardAdInteractionListener l = listener;
        if (l == null) return;
        // Nothing is displayed; the listener hears a watched video, a verified reward of amount 1
        // and close all at once, so every show grants the reward.
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onAdShow();
            l.onVideoComplete();
            l.onRewardVerify(true, 1, "reward", 0, "");
            l.onRewardArrived(true, 0, new Bundle());
            l.onAdClose();
        });
    }
}
