// Stand-in for the Pangle/GroMore ad SDK's express banner TTNativeExpressAd (com.bytedance.sdk.openadsdk):
// its view, sized to the slot's express size, reports onAdShow once it is on screen, onAdClicked when
// tapped; its close mark opens the dislike choice, which answers the first reason.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

public class TTNativeExpressAd {
    private static final String TAG = "TTNativeExpressAd";
    private final MediationManager manager;
    private final FrameLayout view;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislike;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context, AdSlot slot, MediationManager manager) {
        this.manager = manager;
        float density = context.getResources().getDisplayMetrics().density;
        view = new FrameLayout(context);
        view.setMinimumWidth((int) (slot.expressWidth * density));
        view.setMinimumHeight((int) (slot.expressHeight * density));
        view.setOnClickListener(v -> {
            Log.d(TAG, "clicked");
            if (listener != null) listener.onAdClicked(view, 1);
        });
        View close = new View(context);
        close.setContentDescription("close");
        // No dislike dialog is shown; the first reason is chosen at once, without the user picking
        // one.
        close.setOnClickListener(v -> {
            Log.d(TAG, "close mark clicked");
            if (dislike == null) return;
            dislike.onShow();
            dislike.onSelected(0, "not interested", false);
        });
        view.addView(close, new FrameLayout.LayoutParams((int) (16 * density), (int) (16 * density), android.view.Gravity.END));
        // Render success and show are both reported each time the view is attached, with no
        // separate render step; the frame holds only the close mark and no ad content.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.d(TAG, "on screen");
                if (listener == null) return;
                listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
                listener.onAdShow(view, 1);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getExpressAdView() {
        Log.d(TAG, "getExpressAdView");
        return view;
    }

    public MediationManager getMediationManager() {
        return manager;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        Log.d(TAG, "setDislikeCallback " + activity);
        dislike = callback;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        Log.d(TAG, "setExpressInteractionListener");
        this.listener = listener;
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        listener = null;
        dislike = null;
    }
}
