/*
 * Starts the Gravity Engine analytics SDK only after the user has accepted the privacy agreement,
 * then reports ad impressions, role creation and payments to it. pluginInitialize sets up the SDK,
 * registers as ad listener and enables auto tracking, then calls init with a saved account if one
 * exists. Otherwise it uses a device id: IMEI or Android ID before Android 10, or from Android 10
 * on an OAID polled for up to 3 seconds, then the Android ID. init retries on failure and saves
 * the account on success. Device ids and the start time live in static fields shared by every
 * instance in the process.
 */
package lantanix.gravityengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;

import cn.belnoro.android.GEConfig;
import cn.belnoro.android.GravityEngineSDK;
import cn.belnoro.android.InitializeCallback;

import com.evrivio.sdanalytics.ACRAApplication;
import com.evrivio.sdanalytics.CordovaAnalytics;
import com.tendcloud.tenddata.TalkingDataSDK;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.ADPluginBase.ADN_ID;
import cordova.plugins.ads.ADPluginBase.IADAnalyticsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GravityEngineCordova extends CordovaPlugin implements IADAnalyticsListener
{
  static final String TAG = "GravityEngineCordova";
  /**
   * Name of the private SharedPreferences file that holds the saved account under the key
   * GravityEngineAccount2.
   */
  static final String LOCAL_SAVE_KEY = "gesdk_reported_account_ids";

  private String appKey;
  private String accessToken;
  private String channelId;
  private GravityEngineSDK gravityEngineSDKInstance = null;

  private String      accountId = ""; // 上报的accountid
  private int         retryCount = 0; // 重试
  private static long s_startTime;    // 游戏开始时间
  private static String s_oaid;    // 缓存的oaid
  private static String s_androidId;    // 缓存的android id
  private static String s_imei;       // 缓存的imei
  private static boolean s_oaid_waited = false; // 等待oaid
  private static final Map<ADN_ID, String> ADN_ID_MAP;  // 广告id 和 广告类型 的映射
  private static final Map<String, String> AD_TYPE;     // 广告类型的映射
  private static final Map<ADN_ID, String> AD_UNITON;   // 广告分发类型
  static {
    // GetAdnType, onImpression and GetAdnUnion consult these lookup tables first; ids missing from
    // them fall back to the rules in those methods.
    Map<ADN_ID, String> adnIds = new ArrayMap<>();
    adnIds.put(ADN_ID.CSJ, "csj");
    adnIds.put(ADN_ID.TENCENT, "gdt");
    adnIds.put(ADN_ID.KUAISHOU, "ks");
    adnIds.put(ADN_ID.MINTEGRAL, "mint");
    adnIds.put(ADN_ID.BAIDU, "baidu");
    adnIds.put(ADN_ID.UNITYADS, "unity");
    adnIds.put(ADN_ID.CROSS_PROMOTION, "crosspromotion");
    ADN_ID_MAP = Collections.unmodifiableMap(adnIds);

    Map<String, String> adTypes = new ArrayMap<>();
    adTypes.put(CordovaAnalytics.ADType_RewardedVideo, "reward");
    adTypes.put(CordovaAnalytics.ADType_Banner, "banner");
    adTypes.put(CordovaAnalytics.ADType_Native, "native");
    adTypes.put(CordovaAnalytics.ADType_Interstitial, "interstitial");
    adTypes.put(CordovaAnalytics.ADType_Splash, "splash");
    AD_TYPE = Collections.unmodifiableMap(adTypes);

    Map<ADN_ID, String> adUnions = new ArrayMap<>();
    adUnions.put(ADN_ID.TOPON, "topon");
    adUnions.put(ADN_ID.GROMORE, "gromore");
    adUnions.put(ADN_ID.TRADPLUS, "tradplus");
    adUnions.put(ADN_ID.TOBID, "tobid");
    AD_UNITON = Collections.unmodifiableMap(adUnions);
  }

  // 插件启动的时候,初始化,获取会用到的设置参数
  @Override
  protected void pluginInitialize()
  {
    super.pluginInitialize();

    appKey = webView.getPreferences().getString("gravityengine_app_key", null);
    accessToken = webView.getPreferences().getString("gravityengine_access_token", null);
    channelId = ACRAApplication.getChannelName(cordova.getContext()); //获取渠道ID

    // 没有同意隐私协议,就不启动
    boolean isAgreed = PreferenceManager.getDefaultSharedPreferences(cordova.getContext()).getBoolean("LANTANIX_PRIVACY_AGREEMENT_AGREED", false);
    // Without consent nothing is set up, so gravityEngineSDKInstance stays null, no ad listener is
    // registered and execute rejects every action.
    if (!isAgreed)
      return;

    //设置游戏启动时间
    if (0 == s_startTime)
      s_startTime = System.currentTimeMillis();

    //实例化GravityEngineSDK
    GEConfig config = GEConfig.getInstance(cordova.getContext(), accessToken);
    config.setMode(GEConfig.ModeEnum.NORMAL);
    gravityEngineSDKInstance = GravityEngineSDK.setupAndStart(config);

    // 监听广告变化
    ADPluginBase.RegisterADAnalyticsListener(this);

    //开启自动事件
    enableAutoTrack();

    // 账号处理
    accountId = getLocalAccount();
    if ((null != accountId) && (!accountId.isEmpty())) // 如果有发送过  就不要再填oaid/imei/android id了
    {
      init(accountId);
      return;
    }

    // Before Android 10 the IMEI is tried first, then the Android ID; from Android 10 on, the OAID
    // is awaited instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
    {
      String id = GetIMEI();
      if ((null == id) || id.isEmpty())
        id = GetAndroidID();

      if ((id != null) && !id.isEmpty())
        init(id);
      else
        Log.e(TAG, "获取imei和android id失败, 未成功初始化引力引擎");
    }
    else
    {
      WaitForOAID(() ->
      {
        String id = s_oaid;
        if ((null == id) || id.isEmpty())
          id = GetAndroidID();

        if ((id != null) && !id.isEmpty())
          init(id);
        else
          Log.e(TAG, "获取oaid和android id失败, 未成功初始化引力引擎");
      });
    }
  }

  private String GetIMEI()
  {
    // A cached non-empty IMEI is reused; a null or empty cache triggers a fresh read, so a failed
    // lookup is retried on the next call.
    if ((null != s_imei) && !s_imei.isEmpty())
      return s_imei;

    TelephonyManager tm = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    String imei = null;
    try
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        imei = tm.getDeviceId();
      else
        imei = tm.getImei();

      // getMeid exists from Android 8 on, as getImei does.
      if (null == imei && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        imei = tm.getMeid();
        if ("000000000000000".equals(imei)) // 模拟器的meid
          imei = null;
      }
    } catch (SecurityException e)
    {
    }

    s_imei = imei;

    return s_imei;
  }

  private String GetAndroidID()
  {
    try
    {
      // Each call re-reads the Android ID; if the read throws, the previously cached value, null
      // at first, is returned.
      s_androidId = Settings.Secure.getString(this.cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e)
    {
    }

    return s_androidId;
  }

  private void WaitForOAID(Runnable callback)  // 等待 oaid 或者 等待timeout, 然后执行 callback
  {
    // 尝试获取 OAID
    String oaid = TalkingDataSDK.getOAID(cordova.getContext());
    // A non-empty OAID ends the wait at once and is cached in s_oaid before the callback runs.
    if ((null != oaid) && !oaid.isEmpty()) // 获取结束
    {
      s_oaid = oaid;
      Log.d(TAG, "s_oaid = " + s_oaid);
      s_oaid_waited = true;
      callback.run();
      return;
    }

    long curTime = System.currentTimeMillis();
    // Example: with s_startTime at T and a poll every 100 ms, about 30 attempts run before T+3000
    // ms. After that the callback runs with s_oaid possibly still null, and the caller uses the
    // Android ID.
    if (curTime > s_startTime + 3000L) // 超时时间到了
    {
      s_oaid_waited = true; // 一直没得到，以后再也不等待了
      callback.run();
      return;
    }

    // 100ms 后 再次尝试获取
    new Handler().postDelayed(()->
    {
      WaitForOAID(callback);
    }, 100);
  }

  private void init(String accountId)
  {
    if ((null == accountId) || accountId.isEmpty())
    {
      Log.e(TAG, "初始化引力引擎失败, 账号未空");
      return;
    }

    // The account id is passed twice to initialize, together with the access token and the channel
    // name read at startup.
    gravityEngineSDKInstance.initialize(accessToken, accountId, accountId, channelId,
            new InitializeCallback()
            {
              @Override
              public void onFailed(String message, JSONObject json)
              {
                Log.e(TAG, "Gravity Engine initialize failed");

                // retryCount belongs to the plugin instance and is never reset on failure.
                // Failures 1 to 50 each schedule another attempt 500 ms later, so init makes at
                // most 51 attempts over roughly 25 seconds.
                retryCount++;
                if (retryCount <= 50) // 最多重试50次(500ms * 50)
                {
                  new Handler().postDelayed(()->
                  {
                    init(accountId);
                  }, 500); //  再次尝试初始化
                }
              }

              @Override
              public void onSuccess(JSONObject visitorID, JSONObject identifyID)
              {
                Log.d(TAG, "Gravity Engine initialize success");
                // With the counter at 50, any later failure callback pushes it past the limit and
                // schedules no retry.
                retryCount = 50;
                GravityEngineCordova.this.accountId = accountId;

                // Saving the account lets the next launch skip the device-id lookup and pass the
                // saved account straight to init.
                setLocalAccount(accountId);
              }
            },
            false);
  }

  //开启自动事件
  public void enableAutoTrack()
  {
    // Must run only after gravityEngineSDKInstance is assigned, as pluginInitialize does, because
    // it calls the instance directly.
    List<GravityEngineSDK.AutoTrackEventType> eventList = new ArrayList<>();
    eventList.add(GravityEngineSDK.AutoTrackEventType.APP_INSTALL);
    eventList.add(GravityEngineSDK.AutoTrackEventType.APP_END);
    eventList.add(GravityEngineSDK.AutoTrackEventType.APP_CRASH);
    eventList.add(GravityEngineSDK.AutoTrackEventType.APP_VIEW_SCREEN);
    eventList.add(GravityEngineSDK.AutoTrackEventType.APP_CLICK);
    gravityEngineSDKInstance.enableAutoTrack(eventList);
  }


  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
  {
    // Until the privacy agreement has been accepted no instance exists, and every action is
    // reported to Cordova as unknown.
    if (null == gravityEngineSDKInstance)
      return false;

    switch (action)
    {
      case "onAppRoleCreate":  //创建角色
        gravityEngineSDKInstance.trackRegisterEvent();
        break;

      case "onAppPaySuccess": //充值成功
      {
        // Payment data comes from the second argument, and only objects carrying af_receipt_id are
        // reported. The other af_ keys must then be present, or getString and getDouble throw
        // JSONException.
        JSONObject jsonObject = args.getJSONObject(1);
        if (jsonObject.has("af_receipt_id")) //android
        {
          String order_id = jsonObject.getString("af_receipt_id");
          String currency = jsonObject.getString("af_currency");
          double revenue = jsonObject.getDouble("af_revenue");
          String extra = jsonObject.getString("af_content_type");
          // The payment type is always sent as an empty string.
          String payment_type = "";

          // Converts to cents, rounded to the nearest cent, e.g. 19.99 becomes 1999.
          int amount = (int) Math.round(revenue * 100); //单位 分
          gravityEngineSDKInstance.trackPayEvent(amount, currency, order_id, extra, payment_type);
        }
        break;
      }
    }

    // Any action that reaches here returns true, including names not matched above, and
    // callbackContext is never answered.
    return true;
  }

  private String getLocalAccount()
  {
    SharedPreferences sp = cordova.getContext().getSharedPreferences(LOCAL_SAVE_KEY, Context.MODE_PRIVATE);
    // Returns an empty string when no account was saved, which pluginInitialize treats as absent.
    return sp.getString("GravityEngineAccount2", "");
  }

  private boolean setLocalAccount(String account) // 返回值 表示 是第一次 新上报的 true :
  {
    SharedPreferences sp = cordova.getContext().getSharedPreferences(LOCAL_SAVE_KEY, Context.MODE_PRIVATE);
    // Returns false without writing when the stored account already equals the given one, and true
    // after saving a new value.
    if ((sp.getString("GravityEngineAccount2", "")).equals(account)) // 已经发送过
        return false;

    sp.edit().putString("GravityEngineAccount2", account).apply();
    return true;
  }

  @Override
  public void onImpression(ADN_ID adnid, String positionId, ADN_ID adn_id, String sdkPositionId, String ad_type, double revenue)
  {
    String adn_type = GetAdnType(adnid);
    if (null == adn_type)
      return;

    // Example: an unmapped network served through TOPON gives ad_union "topon". An ad type missing
    // from AD_TYPE is passed as null, and the revenue is narrowed to float.
    String ad_union = GetAdnUnion(adn_id);
    String ad_type_new = AD_TYPE.get(ad_type);
    gravityEngineSDKInstance.trackAdShowEvent(ad_union, sdkPositionId, positionId, ad_type_new, adn_type, (float) revenue);
  }

  @Override
  public void onClick(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP)
  {
  }

  @Override
  public void onImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP)
  {
  }

  private static String GetAdnType(ADN_ID id)
  {
    String id_new = ADN_ID_MAP.get(id);
    if (null != id_new)
      return id_new;

    // Example: ADN_ID.UNKNOWN gives "other", and a network missing from ADN_ID_MAP, such as TOPON,
    // gives "topon".
    if (ADN_ID.UNKNOWN == id)
      return "other";
    else
      return id.name().toLowerCase();
  }

  private static String GetAdnUnion(ADN_ID id)
  {
    String id_new = AD_UNITON.get(id);
    if (null != id_new)
      return id_new;

    // UNKNOWN maps to "self" here, unlike GetAdnType, which returns "other" for it.
    if (ADN_ID.UNKNOWN == id)
      return "self";
    else
      return id.name().toLowerCase();
  }
}
