package cordova.plugins.ads;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the ad network plugins. The page calls load(type, placementId), show(type, placementId)
 * and hideBanner(placementId), where type is banner, video, native, interstitial or splash. Each
 * adapter event is answered on the callback of the call it belongs to: load gets
 * {event: "loaded"} or an error {event: "loadFailed", code, message}; show gets "show" and
 * "click" (kept open), then "close" with rewarded, or an error "showFailed". Impressions and
 * clicks are passed on to every registered IADAnalyticsListener.
 */
public abstract class ADPluginBase extends CordovaPlugin {
    private static final String TAG = "ADPluginBase";

    /** getBannerADType: the adapter's Show places the banner itself. */
    public static final int BANNER_AD_TYPE_SELF = 1;
    /** getBannerADType: the base adds the adapter's getBannerView at the bottom of the content. */
    public static final int BANNER_AD_TYPE_VIEW = 2;

    public enum ADN_ID {
        CSJ, TENCENT, KUAISHOU, MINTEGRAL, BAIDU, UNITYADS, CROSS_PROMOTION, TOPON, GROMORE,
        TRADPLUS, TOBID, SIGMOB, ADMOB, KLEVIN, UNKNOWN
    }

    /** platform/appID: the network that served the ad and its unit; platformDP/appIDDP: the mediation layer and its slot. */
    public interface IADAnalyticsListener {
        void onImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP, String adtype, double price);

        void onImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP);

        void onClick(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP);
    }

    private static final List<IADAnalyticsListener> s_listeners = new CopyOnWriteArrayList<>();

    /** Takes the place of the listener of the same class, left by a plugin of an earlier start. */
    public static synchronized void RegisterADAnalyticsListener(IADAnalyticsListener listener) {
        s_listeners.removeIf(registered -> registered.getClass() == listener.getClass());
        s_listeners.add(listener);
    }

    public static void NotifyImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP, String adtype, double price) {
        for (IADAnalyticsListener listener : s_listeners) {
            listener.onImpression(platform, appID, platformDP, appIDDP, adtype, price);
        }
    }

    public static void NotifyClick(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP) {
        for (IADAnalyticsListener listener : s_listeners) {
            listener.onClick(platform, appID, platformDP, appIDDP);
        }
    }

    /** The adapter events, answered on the page's load and show calls. */
    public static class ADCallback {
        private CallbackContext mLoadContext;
        private CallbackContext mShowContext;
        private boolean mShowAnswered;

        public void onLoadSuccess() {
            send(mLoadContext, PluginResult.Status.OK, event("loaded"), false);
        }

        public void onLoadFailed(int code, String msg) {
            send(mLoadContext, PluginResult.Status.ERROR, error("loadFailed", code, msg), false);
        }

        public void onShow() {
            // answered once per show call, whether the adapter or the base reports it
            if (mShowAnswered) return;
            mShowAnswered = true;
            send(mShowContext, PluginResult.Status.OK, event("show"), true);
        }

        public void onShowFailed(int code, String msg) {
            send(mShowContext, PluginResult.Status.ERROR, error("showFailed", code, msg), false);
        }

        public void onClick() {
            send(mShowContext, PluginResult.Status.OK, event("click"), true);
        }

        public void onClose(boolean rewarded) {
            JSONObject result = event("close");
            try {
                result.put("rewarded", rewarded);
            } catch (JSONException ignored) {
            }
            send(mShowContext, PluginResult.Status.OK, result, false);
        }

        private static void send(CallbackContext context, PluginResult.Status status, JSONObject message, boolean keep) {
            Log.d(TAG, status + " " + message);
            if (context == null) return;
            PluginResult result = new PluginResult(status, message);
            result.setKeepCallback(keep);
            context.sendPluginResult(result);
        }

        private static JSONObject event(String name) {
            JSONObject result = new JSONObject();
            try {
                result.put("event", name);
            } catch (JSONException ignored) {
            }
            return result;
        }

        private static JSONObject error(String name, int code, String msg) {
            JSONObject result = event(name);
            try {
                result.put("code", code);
                result.put("message", msg);
            } catch (JSONException ignored) {
            }
            return result;
        }
    }

    /** What every adapter shares: set by the base before Load. */
    public abstract static class ADBase {
        protected CordovaInterface cordova;
        protected ADPluginBase plugin;
        protected String mPlacementID;
        protected ADCallback mCallback;

        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();
    }

    public abstract static class BannerADBase extends ADBase {
        protected abstract View getBannerView();

        /** Whether the adapter reports onShow itself; if not, the base does once the view is added. */
        protected abstract boolean hasOnShowEvent();
    }

    public abstract static class RewardedVideoADBase extends ADBase {
    }

    public abstract static class NativeADBase extends ADBase {
    }

    public abstract static class InterstitialADBase extends ADBase {
    }

    public abstract static class SplashADBase extends ADBase {
    }

    protected abstract BannerADBase createBanner();

    protected abstract RewardedVideoADBase createVideo();

    protected abstract NativeADBase createNative();

    protected abstract InterstitialADBase createInterstitial();

    protected abstract SplashADBase createSplash();

    protected abstract String getPluginName();

    protected abstract int getBannerADType();

    private final Map<String, ADBase> mAdapters = new HashMap<>();
    private boolean mInitSuccess = false;

    /** Called by the subclass once its SDK has started; loads before that answer an error. */
    protected void OnInitSuccess() {
        Log.i(TAG, getPluginName() + " initialized");
        mInitSuccess = true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "load": {
                String type = args.getString(0);
                String placementId = args.getString(1);
                cordova.getActivity().runOnUiThread(() -> load(type, placementId, callbackContext));
                return true;
            }
            case "show": {
                String type = args.getString(0);
                String placementId = args.getString(1);
                cordova.getActivity().runOnUiThread(() -> show(type, placementId, callbackContext));
                return true;
            }
            case "hideBanner": {
                String placementId = args.getString(0);
                cordova.getActivity().runOnUiThread(() -> {
                    HideBanner(placementId);
                    callbackContext.success();
                });
                return true;
            }
            default:
                return false;
        }
    }

    private void load(String type, String placementId, CallbackContext callbackContext) {
        if (!mInitSuccess) {
            callbackContext.error(getPluginName() + " is not initialized");
            return;
        }
        ADBase adapter = getAdapter(type, placementId, callbackContext);
        if (adapter == null) return;
        adapter.mCallback.mLoadContext = callbackContext;
        adapter.Load();
    }

    private void show(String type, String placementId, CallbackContext callbackContext) {
        ADBase adapter = getAdapter(type, placementId, callbackContext);
        if (adapter == null) return;
        adapter.mCallback.mShowContext = callbackContext;
        adapter.mCallback.mShowAnswered = false;
        if (!(adapter instanceof BannerADBase) || getBannerADType() != BANNER_AD_TYPE_VIEW) {
            adapter.Show();
            return;
        }
        BannerADBase banner = (BannerADBase) adapter;
        View view = banner.getBannerView();
        if (view == null) {
            adapter.mCallback.onShowFailed(-3, "invoke show before loaded");
            return;
        }
        if (view.getParent() == null) {
            ViewGroup content = cordova.getActivity().findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        banner.Show();
        if (!banner.hasOnShowEvent()) {
            adapter.mCallback.onShow();
        }
    }

    /** The adapter of this type and placement, made on first use; answers an error where the type has none. */
    private ADBase getAdapter(String type, String placementId, CallbackContext callbackContext) {
        String key = type + "/" + placementId;
        ADBase adapter = mAdapters.get(key);
        if (adapter != null) return adapter;
        switch (type) {
            case "banner": adapter = createBanner(); break;
            case "video": adapter = createVideo(); break;
            case "native": adapter = createNative(); break;
            case "interstitial": adapter = createInterstitial(); break;
            case "splash": adapter = createSplash(); break;
            default: break;
        }
        if (adapter == null) {
            callbackContext.error(getPluginName() + " has no " + type + " ad");
            return null;
        }
        final ADBase created = adapter;
        adapter.cordova = cordova;
        adapter.plugin = this;
        adapter.mPlacementID = placementId;
        adapter.mCallback = new ADCallback() {
            @Override
            public void onClose(boolean rewarded) {
                super.onClose(rewarded);
                // a played ad is used up: the next show needs a new load
                created.Dispose();
            }
        };
        mAdapters.put(key, adapter);
        return adapter;
    }

    /** Removes the placement's banner from the screen and releases it. */
    public void HideBanner(String id) {
        ADBase adapter = mAdapters.get("banner/" + id);
        if (!(adapter instanceof BannerADBase)) return;
        View view = ((BannerADBase) adapter).getBannerView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        adapter.Dispose();
    }
}
