// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app, billing), whose real aar blocks waiting for
// the Alipay app. A payment answers unpaid (resultStatus 6001, the user left the cashier) unless a test
// has set the next answer itself with answerNext.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    static final String TAG = "PayTask";
    private static Map<String, String> nextAnswer;

    public PayTask(Activity activity) {
        Log.d(TAG, "PayTask " + activity);
    }

    /** For tests only: the answer of the next payment, as Alipay would give it. */
    public static synchronized void answerNext(Map<String, String> answer) {
        nextAnswer = answer;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.d(TAG, "payV2 env=" + EnvUtils.getEnv() + " showLoading=" + showLoading + " orderInfo=" + orderInfo);
        Map<String, String> answer;
        synchronized (PayTask.class) {
            answer = nextAnswer;
            nextAnswer = null;
        }
        if (answer == null) {
            answer = new HashMap<>();
            answer.put("resultStatus", "6001");
            answer.put("memo", "\u7528\u6237\u4e2d\u9014\u53d6\u6d88");
            answer.put("result", "");
        }
        Log.d(TAG, "payV2 answer " + answer);
        return answer;
    }
}
