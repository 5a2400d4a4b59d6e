/*
 * Connects the GroMore mediation SDK to the Cordova ad plugin base. pluginInitialize reads the app
 * ID preference, builds a config with mediation turned on, and calls OnInitSuccess once the SDK
 * has started. The base gets one adapter per format from the create methods: banner, rewarded
 * video and interstitial. Each adapter loads an ad by mPlacementID, keeps the loaded SDK object in
 * a field and passes SDK callbacks on to mCallback. On shows and clicks the adapters hand the
 * SDK's show-time eCPM info back to this plugin, which maps the serving network's name to an
 * ADN_ID and reports the event. Show works only after a successful Load, and Dispose releases the
 * SDK object.
 */
package cordova.plugins.ads.gromore;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.evrivio.sdanalytics.CordovaAnalytics;

import cordova.plugins.ads.ADPluginBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaPreferences;

public class GromoreCordova extends ADPluginBase {
    /**
     * Network name returned by getPluginName and reported to CordovaAnalytics as the mediation
     * network for every impression.
     */
    public static final String ADNetworkName = "gromore";
    private static final String TAG = "GromoreCordova";

    // APP_ADN_ID > Platform_ADN_ID
    private static final Map<String, ADN_ID> ADN_ID_MAP;
    static {
        // The map is filled once in this static block and then wrapped as unmodifiable, so later
        // lookups only read it.
        Map<String, ADN_ID> tmp = new ArrayMap<>();

        tmp.put("mintegral", ADN_ID.MINTEGRAL);
        tmp.put("unity", ADN_ID.UNITYADS);
        tmp.put("sigmob", ADN_ID.SIGMOB);
        tmp.put("admob", ADN_ID.ADMOB);
        tmp.put("pangle", ADN_ID.CSJ);
        tmp.put("gdt", ADN_ID.TENCENT);
        tmp.put("ks", ADN_ID.KUAISHOU);
        tmp.put("klevin", ADN_ID.KLEVIN);
        tmp.put("baidu", ADN_ID.BAIDU);

        ADN_ID_MAP = Collections.unmodifiableMap(tmp);
    }
    /**
     * Turns the network name from an eCPM record into an ADN_ID. A null name or one not among the
     * map keys, for example "vungle", gives ADN_ID.UNKNOWN rather than null, so callers never pass
     * null on to the base.
     */
    static ADN_ID convertADNID(String sdkName) {
        ADN_ID ret = ADN_ID_MAP.get(sdkName);
        if(ret == null){
            ret = ADN_ID.UNKNOWN;
        }
        return ret;
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        // The app ID comes from the Cordova preference gromore_app_id and is null when that
        // preference is not set.
        CordovaPreferences preferences  = webView.getPreferences();
        String appId = preferences.getString("gromore_app_id", null);

        // 设置App名称
        PackageManager pm = cordova.getActivity().getPackageManager();
        ApplicationInfo appInfo = null;
        // A failed lookup is ignored, so appInfo stays null when it reaches getApplicationLabel.
        try {
            appInfo = pm.getApplicationInfo(cordova.getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String appName = (String) pm.getApplicationLabel(appInfo);

        // The config turns on mediation, turns off debug and multi-process support, and supplies a
        // custom controller for the SDK's privacy questions.
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(appId)
                .appName(appName)
                .debug(false)
                .supportMultiProcess(false)
                .customController(new TTCustomController() {
                    @Override
                    public Map<String, Object> userPrivacyConfig() {
                        // A fresh map is built on each call, with the key installUninstallListen
                        // set to the string "0".
                        Map<String, Object> privacyConfig = new HashMap<>();
                        privacyConfig.put("installUninstallListen", "0");
                        return privacyConfig;
                    }

                    @Override
                    public boolean alist() {
                        return false;
                    }
                })
                .useMediation(true)
                .build();
        // The SDK is initialized with the config first, and start is called after it; the start
        // callback decides whether the plugin reports readiness.
        TTAdSdk.init(cordova.getContext(), config);
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.i(TAG, "success: " + TTAdSdk.isSdkReady());
                // OnInitSuccess is called only from this success path. A start failure is only
                // logged, so the base never receives an init-success signal in that case.
                OnInitSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                Log.e(TAG, "fail:  code = " + code + " msg = " + msg);
            }
        });
    }

    @Override
    protected BannerADBase createBanner() {
        return new GromoreBannerAdapter();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new GromoreVideoAdapter();
    }

    @Override
    protected NativeADBase createNative() {
        // No native adapter is supplied; this factory returns null.
        return null;
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new GromoreInterstitialAdapter();
    }

    @Override
    protected SplashADBase createSplash() {
        // No splash adapter is supplied either; this factory returns null.
        return null;
    }

    @Override
    protected String getPluginName() {
        return ADNetworkName;
    }

    @Override
    protected int getBannerADType() {
        // Tells the base that banners are delivered as a View, which it gets through
        // getBannerView.
        return BANNER_AD_TYPE_VIEW;
    }

    void NotifyImpression(MediationAdEcpmInfo ecpmInfo, String SlotID, String adType)
    {
        ADN_ID adn_id = convertADNID(ecpmInfo.getSdkName());
        String mediaAdUnitID = ecpmInfo.getSlotId();
        // The eCPM arrives as a string and is divided by 100 before it is reported. For example,
        // "1250" becomes 12.5. A string that is not numeric makes parseDouble throw.
        double ecpm = Double.parseDouble(ecpmInfo.getEcpm()) / 100;

        // The impression is reported twice: to the base with the serving network and its unit ID
        // plus GroMore and the placement, and to CordovaAnalytics with the raw network name and
        // the same eCPM.
        ADPluginBase.NotifyImpression(adn_id, mediaAdUnitID, ADN_ID.GROMORE, SlotID, adType, ecpm);
        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(cordova.getContext(),
                adType,
                ecpmInfo.getSdkName(),
                mediaAdUnitID,
                ADNetworkName,
                SlotID, null, null, ecpm);
    }

    /**
     * Same network mapping as NotifyImpression, but no eCPM is sent and nothing goes to
     * CordovaAnalytics.
     */
    void NotifyClick(MediationAdEcpmInfo ecpmInfo, String SlotID)
    {
        ADN_ID adn_id = convertADNID(ecpmInfo.getSdkName());
        String mediaAdUnitID = ecpmInfo.getSlotId();
        ADPluginBase.NotifyClick(adn_id, mediaAdUnitID, ADN_ID.GROMORE, SlotID);
    }

    private static class GromoreBannerAdapter extends BannerADBase {
        /**
         * Set when a load succeeds and cleared by Dispose. The listeners check it for null before
         * reading eCPM info from it.
         */
        TTNativeExpressAd mBannerAd;
        View mBannerView;

        @Override
        protected boolean hasOnShowEvent() {
            // This adapter has no show event of its own; mCallback.onShow is fired from the SDK's
            // onAdShow callback instead.
            return false;
        }

        @Override
        protected void Load() {
            DisplayMetrics metrics = cordova.getContext().getResources().getDisplayMetrics();
            final int screenWidth = metrics.widthPixels;
            final int screenHeight = metrics.heightPixels;

            // The expected view size is in dp: 90% of the screen width and 10% of the screen
            // height, divided by density. For example, a 1080x2340 px screen at density 3 gives
            // 324x78 dp.
            final int expectedWidth = (int)(screenWidth * 0.9/ metrics.density);
            final int expectedHeight = (int)(screenHeight * 0.1/ metrics.density);

            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(cordova.getActivity());
            // The image size is given in px: 81% of the width and 9% of the height. On the same
            // 1080x2340 screen that gives 874x210 after truncation.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPlacementID)
                    .setImageAcceptedSize((int)(screenWidth * 0.9*0.9), (int)(screenHeight* 0.9*0.1)) //此参数为px
                    .setExpressViewAcceptedSize(expectedWidth, expectedHeight) //设置广告视图的期望宽高值，单位dp
                    .setIsAutoPlay(true)
                    .build();

            // This interaction listener is built before loading and attached to the ad only once
            // onNativeExpressAdLoad receives one.
            final TTNativeExpressAd.ExpressAdInteractionListener adListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    mCallback.onClick();
                    if (mBannerAd != null) {
                        ((GromoreCordova) plugin).NotifyClick(mBannerAd.getMediationManager().getShowEcpm(), mPlacementID);
                    }
                    Log.d(TAG, "banner clicked");
                }

                @Override
                public void onAdShow(View view, int type) {
                    mCallback.onShow();
                    if (mBannerAd != null) {
                        ((GromoreCordova) plugin).NotifyImpression(mBannerAd.getMediationManager().getShowEcpm(), mPlacementID, CordovaAnalytics.ADType_Banner);
                    }
                    Log.d(TAG, "banner showed");
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    Log.d(TAG, "banner renderFail, errCode" + code + ", errMsg: " + msg);
                    // A render failure is reported as a show failure with code -3, the same code
                    // every failure path in this file uses.
                    mCallback.onShowFailed(-3, "onVideoError:" + msg);
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    Log.d(TAG, "banner render success");
                }
            };

            ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

                // 请求广告失败的回调函数
                @Override
                public void onError(int code, String message) {
                    mCallback.onLoadFailed(-3, "onFailed: " + message);
                    Log.d(TAG, "banner load fail: errCode: " + code + ", errMsg: " + message);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // A success callback with a null or empty list is treated as a load failure,
                    // so onLoadSuccess is called only when a view exists.
                    if (ads == null || ads.isEmpty()) {
                        Log.d(TAG, "banner load success, but list is null");
                        mCallback.onLoadFailed(-3, "banner ad list is null");
                        return;
                    }

                    // Only the first ad in the list is kept; any others are left unused.
                    mBannerAd = ads.get(0);
                    mBannerView = mBannerAd.getExpressAdView();

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Wrap-content params anchored bottom-center are set here, before the base
                    // receives the view.
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    mBannerView.setLayoutParams(lp);

                    // The dislike callback and the interaction listener are attached before
                    // onLoadSuccess, so events from the first display are not missed.
                    setDislikeDialog(mBannerAd);
                    mBannerAd.setExpressInteractionListener(adListener);
                    mCallback.onLoadSuccess();
                }
            });
        }

        private void setDislikeDialog(TTNativeExpressAd ad) {
            ad.setDislikeCallback(cordova.getActivity(), new TTAdDislike.DislikeInteractionCallback() {
                //用户选择不喜欢原因后，移除广告展示
                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    Log.d(TAG, "banner closed");
                    // When the user picks a dislike reason, the banner is hidden through the
                    // plugin for this placement.
                    plugin.HideBanner(mPlacementID);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onShow() {

                }
            });
        }

        @Override
        protected View getBannerView() {
            // Null until a load succeeds and null again after Dispose.
            return mBannerView;
        }

        @Override
        protected void Dispose() {
            // After the ad is destroyed, both references are cleared, so getBannerView returns
            // null until the next successful load.
            if(mBannerAd != null){
                mBannerAd.destroy();//手动释放广告资源
                mBannerAd = null;
                mBannerView = null;
            }
        }

        /**
         * Left empty: the banner is displayed once the base places getBannerView into the layout,
         * not by this method.
         */
        @Override
        protected void Show() {

        }
    }

    private static class GromoreVideoAdapter extends RewardedVideoADBase {
        private TTRewardVideoAd mRewardExpressAd = null;

        @Override
        protected void Load() {
            // Only a landscape configuration asks for a horizontal ad. Portrait and undefined
            // orientations both fall through to VERTICAL.
            int expectedOrientation = TTAdConstant.HORIZONTAL;
            int currentOrientation = cordova.getContext().getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_LANDSCAPE != currentOrientation) {
                expectedOrientation = TTAdConstant.VERTICAL;
            }
            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(cordova.getActivity());
            // 穿山甲广告参数
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPlacementID)  //广告位id
                    .setOrientation(expectedOrientation)  // 设置广告横竖屏
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();
            ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, msg);
                    mCallback.onLoadFailed(-3, "onFailed: " + msg);
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    // The ad is stored here and announced as loaded straight away. The cached
                    // callbacks that follow do nothing.
                    mRewardExpressAd = ad;
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onRewardVideoCached(TTRewardVideoAd ad) {
                }

                @Override
                public void onRewardVideoCached() {
                }
            });
        }

        @Override
        protected void Show() {
            // The field is copied to a local first, so the null check and the show call use the
            // same object.
            TTRewardVideoAd rewardAd = mRewardExpressAd;
            if(rewardAd == null){
                mCallback.onShowFailed(-3, "invoke show before loaded");
                return;
            }

            rewardAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                // A new listener is created on every Show, so this flag starts at false for each
                // display and carries only that display's result.
                boolean mRewarded = false;

                @Override
                public void onAdShow() {
                    mCallback.onShow();
                    ((GromoreCordova) plugin).NotifyImpression(mRewardExpressAd.getMediationManager().getShowEcpm(), mPlacementID, CordovaAnalytics.ADType_RewardedVideo);
                }

                //视频播放完毕
                @Override
                public void onVideoComplete() {

                }

                @Override
                public void onVideoError() {
                    mCallback.onShowFailed(-3, "onVideoError");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int amount, String aliasName, int errorCode, String msg) {

                }

                @Override
                public void onSkippedVideo() {

                }

                //不调用或者为false说明没有获得奖励
                @Override
                public void onRewardArrived(boolean rewardVerify, int rewardType, Bundle extraInfo) {
                    // The flag holds the last verification value received; if this callback never
                    // fires, onAdClose reports false.
                    mRewarded = rewardVerify;
                }

                @Override
                public void onAdVideoBarClick() {
                    mCallback.onClick();
                    ((GromoreCordova) plugin).NotifyClick(mRewardExpressAd.getMediationManager().getShowEcpm(), mPlacementID);
                }

                @Override
                public void onAdClose() {
                    // Close is the only point where the reward outcome reaches mCallback.
                    mCallback.onClose(mRewarded);
                }
            });

            // The listener must be attached before this call so that the show and close events are
            // caught.
            rewardAd.showRewardVideoAd(cordova.getActivity());
        }

        @Override
        protected void Dispose() {
            // The ad is released through its mediation manager, and the reference is dropped
            // within the same branch.
            if(mRewardExpressAd != null && mRewardExpressAd.getMediationManager() != null){
                mRewardExpressAd.getMediationManager().destroy();
                mRewardExpressAd = null;
            }
        }
    }

    private static class GromoreInterstitialAdapter extends InterstitialADBase {
        TTFullScreenVideoAd mInterstitialAd;

        @Override
        protected void Load() {
            // Same orientation choice as the rewarded adapter: landscape gives HORIZONTAL,
            // anything else gives VERTICAL.
            int expectedOrientation = TTAdConstant.HORIZONTAL;
            int currentOrientation = cordova.getContext().getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_LANDSCAPE != currentOrientation) {
                expectedOrientation = TTAdConstant.VERTICAL;
            }
            // Unlike the other adapters, the native loader here is created from the context rather
            // than the activity.
            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(cordova.getContext());
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mPlacementID) //广告位
                    .setOrientation(expectedOrientation) //设置广告方向
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();
            ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    Log.d(TAG, "InterstitialFull onError code = " + code + " msg = " + msg);
                    // Only the numeric error code is passed on to mCallback; the SDK's message
                    // appears only in the log.
                    mCallback.onLoadFailed(-3, "failed to load ad error code:" + code);
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    Log.d(TAG, "InterstitialFull onFullScreenVideoLoaded");
                    mInterstitialAd = ad;
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                    Log.d(TAG, "InterstitialFull onFullScreenVideoCached");
                }

                @Override
                public void onFullScreenVideoCached() {

                }
            });
        }

        @Override
        protected void Show() {
            TTFullScreenVideoAd interstitialAd = mInterstitialAd;
            if(interstitialAd == null){
                mCallback.onShowFailed(-3, "invoke show before loaded");
                return;
            }

            interstitialAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                // One flag per Show call. It is set only when the video plays to the end, so a
                // skipped or closed-early ad reports false at close.
                boolean mRewarded = false;
                @Override
                public void onAdShow() {
                    Log.d(TAG, "InterstitialFull onAdShow");
                    mCallback.onShow();
                    ((GromoreCordova) plugin).NotifyImpression(mInterstitialAd.getMediationManager().getShowEcpm(), mPlacementID, CordovaAnalytics.ADType_Interstitial);
                }

                @Override
                public void onAdVideoBarClick() {
                    mCallback.onClick();
                    ((GromoreCordova) plugin).NotifyClick(mInterstitialAd.getMediationManager().getShowEcpm(), mPlacementID);
                }

                @Override
                public void onAdClose() {
                    // onClose receives true only if onVideoComplete fired during this display.
                    mCallback.onClose(mRewarded);
                }

                @Override
                public void onVideoComplete() {
                    mRewarded = true;
                }

                @Override
                public void onSkippedVideo() {

                }
            });

            interstitialAd.showFullScreenVideoAd(cordova.getActivity());
        }

        @Override
        protected void Dispose() {
            // The field is copied to a local before release. Once it is cleared, Show reports
            // "invoke show before loaded" until the next Load.
            TTFullScreenVideoAd interstitialAd = mInterstitialAd;
            if(interstitialAd != null && interstitialAd.getMediationManager() != null) {
                interstitialAd.getMediationManager().destroy();
                mInterstitialAd = null;
            }
        }
    }
}
