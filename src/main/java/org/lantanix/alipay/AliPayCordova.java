/*
 * Runs a purchase through the pay SDK's PayTask for the web layer. execute accepts only
 * "purchase", whose first argument must hold orderInfo and may hold sandbox. startPurchase sets
 * the SDK environment and calls payV2 on a newly started thread. A resultStatus of 9000 returns
 * the trade number and raw result; any other status, or a success result that fails to parse, goes
 * through processPaymentError.
 */
package org.lantanix.alipay;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPayCordova extends CordovaPlugin {
	/**
	 * These codes are sent as the first element of the error result built in processPaymentError.
	 */
	public static final int RPC_FAILED_PAY_SDK_FAILED = -220;
	public static final int RPC_FAILED_PAY_WAITING_FOR_CALLBACK = -230;
	public static final int RPC_FAILED_PAY_APP_NOT_INSTALLED = -240;
    public static final int RPC_FAILED_PAY_USER_CANCELED = -210;


	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if( action.equals("purchase") ) {
			startPurchase(args.getJSONObject(0), callbackContext);
			return true;
		}
		return false;
	}

	private void startPurchase(JSONObject args, final CallbackContext callbackContext) throws JSONException {
		final String orderInfo = args.getString("orderInfo");
		// sandbox is false when the key is absent.
		final boolean sandbox = args.has("sandbox") && args.getBoolean("sandbox");
		Runnable payRunnable = () -> {
			if(sandbox) {
				EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
			} else {
				EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
			}
			PayTask alipay = new PayTask(cordova.getActivity());
			Map<String, String> result = alipay.payV2(orderInfo, true);
			// A missing resultStatus parses as 0, which takes the failure path as
			// RPC_FAILED_PAY_SDK_FAILED.
			int statusCode = Integer.parseInt(result.getOrDefault("resultStatus", "0"));
			if(9000 == statusCode){
				try {
					String resultString = result.getOrDefault("result", "");
					JSONObject resultData = new JSONObject(resultString);
					JSONObject responseData = new JSONObject(resultData.getString("alipay_trade_app_pay_response"));
					JSONObject callbackData = new JSONObject();
					// The trade number sits two JSON levels deep: the result string holds
					// alipay_trade_app_pay_response, which holds trade_no.
					callbackData.put("transactionIdentifier", responseData.getString("trade_no"));
					callbackData.put("transactionReceipt", resultString);
					callbackContext.success(callbackData);
				}catch (JSONException e){
					// An unreadable result still gets an answer, through the SDK failure path.
					processPaymentError(callbackContext, statusCode, result);
				}
			}else {
				processPaymentError(callbackContext, statusCode, result);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Replies with an error whose payload is a two-item list: the mapped code, then memo, which
	 * may be null. 4001 maps to RPC_FAILED_PAY_APP_NOT_INSTALLED and 6001 to
	 * RPC_FAILED_PAY_USER_CANCELED. Any other status, for example 8000, gives -220.
	 */
	private void processPaymentError(CallbackContext callbackContext, int statusCode, Map<String, String> result) {
		String errorMessage = result.getOrDefault("memo", null);
		int errorCode = 4001 == statusCode ? RPC_FAILED_PAY_APP_NOT_INSTALLED
				: 6001 == statusCode ? RPC_FAILED_PAY_USER_CANCELED : RPC_FAILED_PAY_SDK_FAILED;
		ArrayList<PluginResult> results = new ArrayList<>(2);
		results.add(new PluginResult(PluginResult.Status.ERROR, errorCode));
		results.add(new PluginResult(PluginResult.Status.ERROR, errorMessage));
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, results));
	}
}
