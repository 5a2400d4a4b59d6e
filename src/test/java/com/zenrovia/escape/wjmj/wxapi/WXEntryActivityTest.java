/*
 * Plays the WeChat side of a reply and checks what the plugin's pending call receives. pending
 * leaves an openMiniProgram call open. answer writes an SDK response into a Bundle, delivers it
 * through reply to WXEntryActivity or WXPayEntryActivity, asserts the screen finishes and returns
 * the call's latest result. Each test reuses one App for several answers, and each answer opens
 * its own pending call first. The tests cover auth, mini-program, card, pay and subscribe replies,
 * the table of error codes, a reply with a wrong checksum, and a reply that arrives when no call
 * is pending.
 */
package com.zenrovia.escape.wjmj.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zenrovia.escape.wjmj.App;
import com.zenrovia.escape.wjmj.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays WeChat: sends the reply intent WeChat sends to the app's reply screens. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * WX and CONTENT go into the package and content extras of every reply, and the same values
     * feed the checksum argument, so changing one here changes both together.
     */
    static final String WX = "com.tencent.mm", CONTENT = "weixin://sendresp?appid=wxd930ea5d5a258f4f";
    /**
     * Passed through as given to the sdkVersion extra and to the checksum argument.
     */
    static final int VERSION = 0x28000000;

    /** A call of the page that stays pending: openMiniProgram keeps its callback whatever sendReq says. */
    static App.Calls pending(App app) throws Exception {
        // The call's only job is to leave a callback open. The assertion proves nothing has
        // answered yet, so any later result on calls came from the reply.
        App.Calls calls = app.call("Wechat", "openMiniProgram",
                new JSONObject().put("userName", "gh_0a1b2c").put("path", "pages/main").put("miniprogramType", 0));
        assertTrue(calls.results.isEmpty());
        return calls;
    }

    /**
     * Puts the response fields together with the token, content, version, package and checksum
     * extras on an intent that targets the given screen.
     */
    static Activity reply(Class<? extends Activity> screen, Bundle fields, byte[] checksum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(fields)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", CONTENT)
                .putExtra("_mmessage_sdkVersion", VERSION)
                .putExtra("_mmessage_appPackage", WX)
                .putExtra("_mmessage_checksum", checksum);
        // create() runs onCreate at once, so the screen has already handled the intent when reply
        // returns.
        return Robolectric.buildActivity(screen, intent).create().get();
    }

    /**
     * The pending call must exist before the reply is delivered, because the reply is read back as
     * that call's latest result.
     */
    static PluginResult answer(App app, Class<? extends Activity> screen, BaseResp resp) throws Exception {
        App.Calls calls = pending(app);
        Bundle fields = new Bundle();
        // toBundle copies the response's fields into the Bundle that becomes the intent's extras.
        resp.toBundle(fields);
        // The checksum argument takes the SDK's result for the same CONTENT, VERSION and WX that
        // the extras carry. A reply that is handled is expected to finish its screen.
        assertTrue(reply(screen, fields, com.tencent.mm.opensdk.channel.a.a.a(CONTENT, VERSION, WX)).isFinishing());
        return calls.last();
    }

    @Test
    public void authReplyAnswersThePendingCall() throws Exception {
        App app = App.start();
        // no WeChat signed by Tencent on this device: the SDK refuses to send the request
        assertEquals("\u53d1\u9001\u8bf7\u6c42\u5931\u8d25",
                app.call("Wechat", "sendAuthRequest", "snsapi_userinfo", "s1").last().getStrMessage());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = "s1";
        resp.country = "CN";
        resp.lang = "zh_CN";
        // The message is parsed into a JSONObject, and its whole toString is compared, so the key
        // order code, state, country, lang is checked as well.
        JSONObject auth = new JSONObject(answer(app, WXEntryActivity.class, resp).getMessage());
        assertEquals("{\"code\":\"c0de\",\"state\":\"s1\",\"country\":\"CN\",\"lang\":\"zh_CN\"}", auth.toString());
    }

    @Test
    public void miniProgramSubscribeCardAndPayReplies() throws Exception {
        App app = App.start();
        // Each of the following answers opens a new pending call on the same app, so each reply
        // has its own call.
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "back";
        assertEquals("{\"extMsg\":\"back\"}", answer(app, WXEntryActivity.class, mini).getMessage());

        ChooseCardFromWXCardPackage.Resp card = new ChooseCardFromWXCardPackage.Resp();
        card.cardItemList = "[{\"card_id\":\"p1\",\"encrypt_code\":\"e1\"}]";
        // The card list comes back as raw JSON under "data", not as a quoted string.
        assertEquals("{\"data\":" + card.cardItemList + "}", answer(app, WXEntryActivity.class, card).getMessage());

        PayResp pay = new PayResp();
        pay.prepayId = "wx2024";
        // Pay replies go to WXPayEntryActivity instead, and only the OK status is checked.
        PluginResult paid = answer(app, WXPayEntryActivity.class, pay);
        assertEquals(PluginResult.Status.OK.ordinal(), paid.getStatus());

        // a subscribe message comes back inside a message shown from WeChat
        App.Calls calls = pending(app);
        // This is a request from WeChat, not a response. The subscribe result travels as the query
        // of messageExt.
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = new WXMediaMessage();
        show.message.messageExt = "weixin://subscribe?wx_internal_resptype=subscribemessage&ret=0"
                + "&openid=o1&template_id=t1&scene=1000&action=confirm&reserved=r1";
        Bundle fields = new Bundle();
        show.toBundle(fields);
        // Unlike answer, this call does not check that the screen finishes.
        reply(WXEntryActivity.class, fields, com.tencent.mm.opensdk.channel.a.a.a(CONTENT, VERSION, WX));
        // Query parameters come back under other keys: openid as openId and template_id as
        // templateID. The scene value comes back as the number 1000.
        assertEquals(new JSONObject("{\"openId\":\"o1\",\"templateID\":\"t1\",\"scene\":1000,\"action\":\"confirm\","
                + "\"reserved\":\"r1\"}").toString(), new JSONObject(calls.last().getMessage()).toString());
    }

    @Test
    public void errorCodesAndForgedReplies() throws Exception {
        App app = App.start();
        // messages[i] pairs with errCode -1 - i. Index 0 is -1 and index 5 is -6. The strings are
        // compared exactly as written.
        String[] messages = {"\u666e\u901a\u9519\u8bef", "\u7528\u6237\u70b9\u51fb\u53d6\u6d88\u5e76\u8fd4\u56de",
                "\u53d1\u9001\u5931\u8d25", "\u6388\u6743\u5931\u8d25", "\u5fae\u4fe1\u4e0d\u652f\u6301",
                "\u672a\u77e5\u9519\u8bef"};
        for (int i = 0; i < messages.length; i++) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = -1 - i;
            PluginResult result = answer(app, WXEntryActivity.class, resp);
            // Every one of these codes gives ERROR status.
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals(messages[i], result.getStrMessage());
        }
        // a reply whose checksum does not match is refused by the SDK: the call stays pending
        App.Calls calls = pending(app);
        Bundle fields = new Bundle();
        new SendAuth.Resp().toBundle(fields);
        // This checksum does not match the one computed from the extras. The same fields Bundle is
        // reused below with a valid checksum.
        reply(WXEntryActivity.class, fields, new byte[16]);
        assertTrue(calls.results.isEmpty());

        // a reply with no call pending opens the app's main screen
        java.lang.reflect.Field current = xu.li.cordova.wechat.Wechat.class.getDeclaredField("currentCallbackContext");
        current.setAccessible(true);
        current.set(null, null);
        reply(WXEntryActivity.class, fields, com.tencent.mm.opensdk.channel.a.a.a(CONTENT, VERSION, WX));
        // The start made by the reply screen is recorded on the application's shadow, not on the
        // activity's.
        Intent main = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        // resolveActivity turns the started intent into its component through the package manager.
        assertEquals(MainActivity.class.getName(),
                main.resolveActivity(app.activity.getPackageManager()).getClassName());
    }
}
