// Stand-in for the Pangle/GroMore ad SDK's full-screen video TTFullScreenVideoAd (com.bytedance.sdk.openadsdk):
// showing it plays, on the main thread, show, the watched video and close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

public class TTFullScreenVideoAd {
    private static final String TAG = "TTFullScreenVideoAd";
    private final MediationManager manager;
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd(MediationManager manager) {
        this.manager = manager;
    }

    public MediationManager getMediationManager() {
        return manager;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        Log.d(TAG, "setFullScreenVideoAdInteractionListener");
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        Log.d(TAG, "showFullScreenVideoAd " + activity);
        FullScreenVideoAdInteractionListener l = listener;
        if (l == null) return;
        // The activity is only logged and nothing is displayed; the listener hears show, complete
        // and close at once, as if the whole video had been watched.
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onAdShow();
            l.onVideoComplete();
            l.onAdClose();
        });
    }
}
