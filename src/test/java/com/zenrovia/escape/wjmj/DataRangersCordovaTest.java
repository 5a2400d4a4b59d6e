/*
 * Checks the DataRangersCordova plugin by calling its actions as the page would and reading what
 * reaches conversion reporting through log lines that Robolectric captures per tag. The first test
 * expects startup to log onInitSuccess, four actions to be recognised, three of them to appear
 * with their arguments joined by spaces, and an ad impression sent through ADPluginBase to come
 * out as an onEventV3 impression. The second expects missing or wrongly typed arguments to throw,
 * an unknown action to return false, and nothing to be reported.
 */
package com.zenrovia.escape.wjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.ADPluginBase.ADN_ID;

@RunWith(RobolectricTestRunner.class)
public class DataRangersCordovaTest {
    /**
     * Returns the messages logged under one tag, in order; the other test classes reuse it.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void eventsReachTheConversionSdk() throws Exception {
        App app = App.start();
        assertTrue(logs("DataRangersCordova").contains("onInitSuccess"));

        assertTrue(app.call("DataRangersCordova", "onEventPurchase", "gift", "Pack", "CNY", 6, "o-1", "x", true, 0).known);
        assertTrue(app.call("DataRangersCordova", "onEventRegister", "wechat", false).known);
        assertTrue(app.call("DataRangersCordova", "onEventV3", "level_up", new JSONObject().put("level", 3)).known);
        // Recognised, yet it adds no ConvertReportHelper line: the expected list below holds
        // exactly three entries.
        assertTrue(app.call("DataRangersCordova", "setUserUniqueID", "u-1").known);
        assertEquals(List.of("onEventPurchase gift Pack CNY 6 o-1 x true 0", "onEventRegister wechat false",
                "onEventV3 level_up {\"level\":3}"), logs("ConvertReportHelper"));

        ADPluginBase.NotifyImpression(ADN_ID.CSJ, "901", ADN_ID.GROMORE, "102", "Banner", 12.5);
        // Only ad_type is expected in the payload; the networks, ids and price 12.5 are not.
        assertTrue(logs("ConvertReportHelper").contains("onEventV3 impression {\"ad_type\":\"Banner\"}"));
    }

    @Test
    public void missingArgumentsAndUnknownActionsFail() throws Exception {
        App app = App.start();
        // Four of the eight purchase arguments are given, and the JSONException escapes from call.
        assertThrows(JSONException.class, () -> app.call("DataRangersCordova", "onEventPurchase", "gift", "Pack", "CNY", 6));
        assertThrows(JSONException.class, () -> app.call("DataRangersCordova", "onEventV3", "level_up", "not an object"));
        assertFalse(app.call("DataRangersCordova", "trackEvent", "x").known);
        assertTrue(logs("ConvertReportHelper").isEmpty());
    }
}
