/*
 * Receives result intents from the WeChat SDK and turns each response into a success or an error
 * on the Cordova callback that Wechat currently holds. onCreate and onNewIntent pass the intent to
 * the IWXAPI, which calls onResp or onReq. When there is no API or no pending callback, the app's
 * launch activity is opened instead. Successful responses are converted to JSON by type-specific
 * helpers, and error codes map to fixed messages. The activity finishes after each reported
 * response and on any request.
 */
package com.zenrovia.escape.wjmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xu.li.cordova.wechat.Wechat;

public class EntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IWXAPI wxapi = Wechat.getWxAPI(this);
        // Without an IWXAPI the intent cannot be dispatched, so the app is reopened instead.
        if (wxapi == null) {
            startMainActivity();
            return;
        }
        wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the one the
        // activity started with.
        setIntent(intent);
        IWXAPI wxapi = Wechat.getWxAPI(this);
        if (wxapi == null) {
            startMainActivity();
            return;
        }
        wxapi.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("Cordova.Plugin.Wechat", resp.toString());
        CallbackContext ctx = Wechat.getCurrentCallbackContext();
        // With no pending callback there is nothing to report to, so the app is reopened and the
        // method returns before it reaches finish().
        if (ctx == null) {
            startMainActivity();
            return;
        }
        // Default message used for any errCode not listed below.
        String message = "\u672a\u77e5\u9519\u8bef";
        switch(resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                //0为正确
                // Other types succeed without data.
                switch (resp.getType()) {
                    // Each helper casts resp to the response type that matches its command, so
                    // each type constant and its cast must stay paired.
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        auth(resp);
                        break;
                    case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                        Log.d("Cordova.Plugin.Wechat", "miniprogram back;");
                        this.launchMiniProResp((WXLaunchMiniProgram.Resp) resp);
                        break;
                    case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
                        subscribeMessage(resp);
                        break;
                    case ConstantsAPI.COMMAND_CHOOSE_CARD_FROM_EX_CARD_PACKAGE:
                        plunckInvoiceData(resp);
                        break;
                    default:
                        ctx.success();
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_COMM:
                //ERR_COMM	普通错误类型
                message = "\u666e\u901a\u9519\u8bef";
                ctx.error(message);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //ERR_USER_CANCEL	用户点击取消并返回
                message = "\u7528\u6237\u70b9\u51fb\u53d6\u6d88\u5e76\u8fd4\u56de";
                ctx.error(message);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                //ERR_SENT_FAILED	发送失败
                message = "\u53d1\u9001\u5931\u8d25";
                ctx.error(message);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                //ERR_AUTH_DENIED	授权失败
                message = "\u6388\u6743\u5931\u8d25";
                ctx.error(message);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                //ERR_UNSUPPORT	微信不支持
                message = "\u5fae\u4fe1\u4e0d\u652f\u6301";
                ctx.error(message);
                break;
            default:
                ctx.error(message);
                break;
        }
        // Runs after every reported outcome, success or error, so the activity closes once the
        // result has been delivered.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    protected void startMainActivity(){
        Intent main = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // The start goes through the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed for startActivity.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Limits the intent to this package so only this app's launch activity can receive it.
        main.setPackage(getApplicationContext().getPackageName());

        getApplicationContext().startActivity(main);
    }

    protected void launchMiniProResp(WXLaunchMiniProgram.Resp resp) {
        CallbackContext ctx = Wechat.getCurrentCallbackContext();
        String extMsg = resp.extMsg;
        JSONObject obj = new JSONObject();
        // A failed put is only logged; success is still reported with whatever the object holds.
        try{
            obj.put("extMsg", extMsg);
        }catch (Exception e) {
            Log.e("Cordova.Plugin.Wechat", e.getMessage());
        }

        ctx.success(obj);
    }

    protected void auth(BaseResp resp) {
        SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
        Log.d("Cordova.Plugin.Wechat", sendAuthResp.toString());
        CallbackContext ctx = Wechat.getCurrentCallbackContext();
        if (ctx == null) {
            return;
        }
        // Keys are code, state, country and lang; a JSONException is logged, and success is still
        // sent with the keys added before it.
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", sendAuthResp.code);
            obj.put("state", sendAuthResp.state);
            obj.put("country", sendAuthResp.country);
            obj.put("lang", sendAuthResp.lang);
        } catch (JSONException e) {
            Log.e("Cordova.Plugin.Wechat", e.getMessage());
        }
        ctx.success(obj);
    }
    protected void subscribeMessage(BaseResp resp) {
        SubscribeMessage.Resp sendSubResp = (SubscribeMessage.Resp) resp;
        Log.d("Cordova.Plugin.Wechat", sendSubResp.toString());
        CallbackContext ctx = Wechat.getCurrentCallbackContext();
        if (ctx == null) {
            return;
        }
        // Same pattern as auth: the fields are copied under their SDK names, and a JSONException
        // still leads to success.
        JSONObject obj = new JSONObject();
        try {
            obj.put("openId", sendSubResp.openId);
            obj.put("templateID", sendSubResp.templateID);
            obj.put("scene", sendSubResp.scene);
            obj.put("action", sendSubResp.action);
            obj.put("reserved", sendSubResp.reserved);
        } catch (JSONException e) {
            Log.e("Cordova.Plugin.Wechat", e.getMessage());
        }
        ctx.success(obj);
    }

    protected void plunckInvoiceData(BaseResp resp) {
        CallbackContext ctx = Wechat.getCurrentCallbackContext();
        ChooseCardFromWXCardPackage.Resp invoiceResp = (ChooseCardFromWXCardPackage.Resp) resp;
        JSONObject obj = new JSONObject();
        try {
            // If building the array or the put fails, the exception is logged and success is still
            // sent with an object that lacks data.
            JSONArray array = new JSONArray(invoiceResp.cardItemList);
            obj.put("data", array);
        } catch (JSONException e) {
            Log.e("Cordova.Plugin.Wechat", e.getMessage());
        }
        ctx.success(obj);
    }
}
