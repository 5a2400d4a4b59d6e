/*
 * Drives the AliPayCordova plugin's purchase action through App under Robolectric and checks how
 * each Alipay resultStatus becomes a PluginResult. pay queues the next PayTask answer, calls the
 * plugin and awaits its result. assertError checks the two-part error message. logged searches the
 * PayTask log tag for what payV2 was given.
 */
package org.lantanix.alipay;

import static org.junit.Assert.*;

import com.alipay.sdk.app.PayTask;
import com.zenrovia.escape.wjmj.App;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AliPayCordovaTest {
    static final String ORDER = "app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%22o1%22%7D&sign=x";

    /**
     * answer lists key/value pairs in turn, so "resultStatus","9000","result",receipt gives a
     * two-entry map, and an odd count throws ArrayIndexOutOfBoundsException on the last key. The
     * stub PayTask uses a queued answer for one payV2 call only; with no pairs nothing is queued
     * and it answers its default 6001.
     */
    static PluginResult pay(App app, JSONObject args, String... answer) throws Exception {
        if (answer.length > 0) {
            Map<String, String> next = new HashMap<>();
            for (int i = 0; i < answer.length; i += 2) next.put(answer[i], answer[i + 1]);
            PayTask.answerNext(next);
        }
        return app.call("AliPayCordova", "purchase", args).await(5000);
    }

    /**
     * Part 0 holds the numeric code, compared as text. Part 1 holds the memo, which is null when
     * the answer had no memo key.
     */
    static void assertError(PluginResult result, int code, String memo) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(2, result.getMultipartMessagesSize());
        assertEquals(String.valueOf(code), result.getMultipartMessage(0).getMessage());
        assertEquals(memo, result.getMultipartMessage(1).getStrMessage());
    }

    /**
     * Matching is by prefix, so the logged answer that follows on the same line does not matter.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PayTask").stream().anyMatch(l -> l.msg.startsWith(text));
    }

    @Test
    public void purchaseIsUnpaidUntilTheTestAnswersPaid() throws Exception {
        App app = App.start();
        PluginResult unpaid = pay(app, new JSONObject().put("orderInfo", ORDER).put("sandbox", true));
        // Nothing was queued, so the stub's 6001 default comes back as code -210 with the stub's
        // memo.
        assertError(unpaid, -210, "\u7528\u6237\u4e2d\u9014\u53d6\u6d88");
        assertTrue(logged("payV2 env=SANDBOX showLoading=true orderInfo=" + ORDER));

        String receipt = "{\"alipay_trade_app_pay_response\":{\"trade_no\":\"2024T1\",\"out_trade_no\":\"o1\"},\"sign_type\":\"RSA2\"}";
        // 9000 with a result is the paid case: trade_no from the receipt becomes
        // transactionIdentifier, and the whole result string is echoed as transactionReceipt.
        PluginResult paid = pay(app, new JSONObject().put("orderInfo", ORDER), "resultStatus", "9000", "result", receipt);
        assertEquals(PluginResult.Status.OK.ordinal(), paid.getStatus());
        JSONObject answer = new JSONObject(paid.getMessage());
        assertEquals("2024T1", answer.getString("transactionIdentifier"));
        assertEquals(receipt, answer.getString("transactionReceipt"));
        // EnvUtils keeps its env statically, and the first call logged SANDBOX, so this line
        // expects the plugin to set ONLINE again when sandbox is absent.
        assertTrue(logged("payV2 env=ONLINE"));
    }

    @Test
    public void otherStatusesAndMissingOrderInfo() throws Exception {
        App app = App.start();
        JSONObject args = new JSONObject().put("orderInfo", ORDER);
        assertError(pay(app, args, "resultStatus", "4001", "memo", "no app"), -240, "no app");
        assertError(pay(app, args, "resultStatus", "8000", "memo", "processing"), -220, "processing");
        // An answer without resultStatus also maps to -220, with a null memo.
        assertError(pay(app, args, "result", ""), -220, null);
        // paid, without a result to read: still answered, as an SDK failure
        assertError(pay(app, args, "resultStatus", "9000"), -220, null);
        // With no orderInfo, call itself throws instead of producing an error result.
        assertThrows(JSONException.class, () -> app.call("AliPayCordova", "purchase", new JSONObject()));
        assertFalse(app.call("AliPayCordova", "refund", args).known);
    }
}
