// Stand-in for the GravityEngine analytics SDK (cn.belnoro.android.GravityEngineSDK), which no registry serves:
// initialize answers onSuccess with ids made from its arguments, onFailed where the access token or the
// client id is empty; auto track and track calls are logged.
package cn.belnoro.android;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GravityEngineSDK {
    private static final String TAG = "GravityEngineSDK";
    private final GEConfig config;

    public enum AutoTrackEventType { APP_INSTALL, APP_END, APP_CRASH, APP_VIEW_SCREEN, APP_CLICK }

    private GravityEngineSDK(GEConfig config) {
        this.config = config;
    }

    public static GravityEngineSDK setupAndStart(GEConfig config) {
        Log.d(TAG, "setupAndStart token=" + config.accessToken + " mode=" + config.mode);
        return new GravityEngineSDK(config);
    }

    /**
     * The stub calls back on the calling thread before initialize returns and only logs asyncCall,
     * whereas the real SDK registers the user with its server before the callback comes.
     */
    public void initialize(String accessToken, String clientId, String nickname, String channel,
                           InitializeCallback callback, boolean asyncCall) {
        Log.d(TAG, "initialize " + accessToken + " " + clientId + " " + nickname + " " + channel + " " + asyncCall);
        if (accessToken == null || accessToken.isEmpty() || clientId == null || clientId.isEmpty()) {
            callback.onFailed("empty access token or client id", new JSONObject());
            return;
        }
        try {
            JSONObject visitor = new JSONObject().put("visitor_id", config.context.getPackageName() + ":" + clientId);
            JSONObject identify = new JSONObject().put("identify_id", clientId + "@" + channel).put("nickname", nickname);
            callback.onSuccess(visitor, identify);
        } catch (JSONException e) {
            callback.onFailed(e.getMessage(), new JSONObject());
        }
    }

    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        Log.d(TAG, "enableAutoTrack " + eventTypes);
    }

    public void trackRegisterEvent() {
        Log.d(TAG, "trackRegisterEvent");
    }

    public void trackPayEvent(int amount, String currency, String orderId, String extra, String paymentType) {
        Log.d(TAG, "trackPayEvent " + amount + " " + currency + " " + orderId + " " + extra + " " + paymentType);
    }

    public void trackAdShowEvent(String adUnion, String placementId, String sourceId, String adType,
                                 String adnType, float revenue) {
        Log.d(TAG, "trackAdShowEvent " + adUnion + " " + placementId + " " + sourceId + " " + adType
                + " " + adnType + " " + revenue);
    }
}
