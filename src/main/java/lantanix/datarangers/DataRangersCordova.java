/*
 * Configures and starts the BDConvert conversion SDK when the plugin loads. It then registers with
 * the ad plugin so that priced ad impressions are forwarded as "impression" events. execute maps
 * three page actions onto ConvertReportHelper calls using positional arguments, and the SDK
 * lifecycle callback only logs outcomes.
 */
package lantanix.datarangers;

import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.ADPluginBase.ADN_ID;
import cordova.plugins.ads.ADPluginBase.IADAnalyticsListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRangersCordova extends CordovaPlugin implements IADAnalyticsListener
{
  final static String TAG = "DataRangersCordova";

  @Override
  protected void pluginInitialize()
  {
    super.pluginInitialize();

    webView.getPreferences().getString("data_rangers_app_id", null);

    // Launch events are sent automatically, play sessions and OAID collection are on, and SDK
    // logging is off. The lifecycle callback is set on the config before init, so init success or
    // failure is logged.
    BDConvertConfig config = new BDConvertConfig();
    config.setAutoSendLaunchEvent(true);
    config.setEnableLog(false);
    config.setPlaySessionEnable(true);
    config.setEnableOAID(true);
    setBDLifecycleCallback(config);
    BDConvert.INSTANCE.init(cordova.getContext(), config, cordova.getActivity());
    // Registration follows the init call, so impressions are forwarded only after the SDK has been
    // handed its config.
    ADPluginBase.RegisterADAnalyticsListener(this);
  }

  @Override
  public void onPause(boolean multitasking)
  {
    super.onPause(multitasking);
  }

  @Override
  public void onResume(boolean multitasking)
  {
    super.onResume(multitasking);
  }

  @Override
  public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException
  {
    switch (action)
    {
      case "onEventPurchase":
      {
        // Arguments are positional, at indexes 0 to 7: content type, name, currency, integer
        // amount, order id, extra, success flag and error code. A missing or mistyped one throws
        // JSONException before anything is reported.
        String content_type = args.getString(0);
        String content_name = args.getString(1);
        String currency = args.getString(2);
        int amount = args.getInt(3);
        String order_id = args.getString(4);
        String extra = args.getString(5);
        boolean is_succeed = args.getBoolean(6);

        int error_code = args.getInt(7);
        ConvertReportHelper.onEventPurchase(content_type, content_name, currency, amount, order_id, extra, is_succeed, error_code);
      }
      // None of the handled actions invokes callbackContext, so the page gets no success or error
      // reply.
      return true;

      case "onEventRegister":
      {
        String register_method = args.getString(0);
        boolean is_succeed = args.getBoolean(1);
        ConvertReportHelper.onEventRegister(register_method, is_succeed);
      }
      return true;

      case "setUserUniqueID":
      {
      }
      return true;

      case "onEventV3":
      {
        String event = args.getString(0);
        JSONObject jsonProperties = args.getJSONObject(1);
        ConvertReportHelper.onEventV3(event, jsonProperties);
      }
      return true;

      default:
        break;
    }

    // Unrecognized actions fall through to the base CordovaPlugin handling.
    return super.execute(action, args, callbackContext);
  }

  @Override
  public void onImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP, String adtype, double price)
  {
    // Only the ad type goes into the event; the network ids and the price are left out. If put
    // throws, the trace is printed and an empty properties object is still reported.
    JSONObject properties = new JSONObject();
    try
    {
      properties.put("ad_type", adtype);
    } catch (JSONException e)
    {
      e.printStackTrace();
    }
    ConvertReportHelper.onEventV3("impression", properties);
  }

  /**
   * Click and price-less impression callbacks are ignored; only the priced impression is
   * forwarded.
   */
  @Override
  public void onClick(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP)
  {
  }

  @Override
  public void onImpression(ADN_ID platform, String appID, ADN_ID platformDP, String appIDDP)
  {
  }

  private void setBDLifecycleCallback(BDConvertConfig config)
  {
    // Every SDK outcome is only logged under TAG: errors at error level with the throwable,
    // successes at debug level.
    config.setLifecycleCallback(new BDConvertLifecycleCallback() {
      @Override
      public void onOtherError(int errCode, Throwable e)
      {
        Log.e(TAG, "onOtherError: " + errCode, e);
      }

      @Override
      public void onEventSendFailure(String event_name, int errCode, String errMsg, Throwable e)
      {
        Log.e(TAG, "onEventSendFailure: " + event_name + "-" + errCode + " " + errMsg, e);
      }

      @Override
      public void onInitFailure(int errCode, Throwable e)
      {
        Log.e(TAG, "onInitFailure: " + errCode, e);
      }

      @Override
      public void onInitSuccess()
      {
        Log.d(TAG, "onInitSuccess");
      }

      @Override
      public void onEventSendSuccess(String event_name, String logId)
      {
        Log.d(TAG, "onEventSendSuccess: " + event_name + "-" + logId);
      }
    });
  }
}
