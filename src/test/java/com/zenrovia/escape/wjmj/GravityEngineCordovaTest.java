/*
 * Tests the GravityEngineCordova plugin, whose engine calls are expected to show up as log lines
 * under the GravityEngineSDK tag. consent marks the privacy agreement accepted and sets ANDROID_ID
 * before startup; once initialisation succeeds the id is expected as the stored account, which can
 * take many looper passes. The tests cover role, payment and impression tracking after consent,
 * one report per impression after a restart, refusal of every action without consent, a stored
 * account winning over a new ANDROID_ID, and retries after a failed initialisation.
 */
package com.zenrovia.escape.wjmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.ADPluginBase.ADN_ID;

@RunWith(RobolectricTestRunner.class)
public class GravityEngineCordovaTest {
    static final String SDK = "GravityEngineSDK";
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Must run before App.start; commit writes synchronously, so the values are in place when the
     * plugin starts.
     */
    void consent(String androidId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("LANTANIX_PRIVACY_AGREEMENT_AGREED", true).commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    String stored() {
        return context.getSharedPreferences("gesdk_reported_account_ids", 0).getString("GravityEngineAccount2", null);
    }

    /** Runs the main looper in 100 ms steps (the OAID wait is up to 3 s) until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 passes of 100 ms of looper time, 50 s in all; it returns quietly if the
        // condition never holds, leaving the next assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void startsAfterConsentAndTracksRolesPaymentsAndImpressions() throws Exception {
        consent("a1b2c3d4");
        App app = App.start();
        idleUntil(() -> stored() != null);
        assertEquals("a1b2c3d4", stored());

        assertTrue(app.call("GravityEngineCordova", "onAppRoleCreate").known);
        assertTrue(DataRangersCordovaTest.logs(SDK).contains("trackRegisterEvent"));
        JSONObject pay = new JSONObject().put("af_receipt_id", "GPA.1-2").put("af_currency", "CNY")
                .put("af_revenue", 19.99).put("af_content_type", "gems");
        assertTrue(app.call("GravityEngineCordova", "onAppPaySuccess", "ios", pay).known);
        // This payment has no receipt id or currency, and the count below expects exactly one
        // trackPayEvent, so it must not be forwarded.
        assertTrue(app.call("GravityEngineCordova", "onAppPaySuccess", "ios", new JSONObject().put("af_revenue", 3)).known);
        assertEquals(1, DataRangersCordovaTest.logs(SDK).stream().filter(m -> m.startsWith("trackPayEvent")).count());
        // Revenue 19.99 is expected as 1999, in hundredths; the trailing space means the last
        // field logged is empty.
        assertTrue(DataRangersCordovaTest.logs(SDK).contains("trackPayEvent 1999 CNY GPA.1-2 gems "));

        ADPluginBase.NotifyImpression(ADN_ID.CSJ, "901", ADN_ID.GROMORE, "102", "RewardedVideo", 12.5);
        ADPluginBase.NotifyImpression(ADN_ID.UNKNOWN, "7", ADN_ID.UNKNOWN, "8", "Odd", 1);
        ADPluginBase.NotifyImpression(ADN_ID.ADMOB, "5", ADN_ID.TOPON, "6", "Banner", 0.5);
        List<String> logs = DataRangersCordovaTest.logs(SDK);
        // Field order is aggregator, aggregator unit, network unit, ad type, network, price:
        // GROMORE gives gromore, RewardedVideo gives reward, CSJ gives csj. UNKNOWN gives self and
        // other, the unknown type Odd gives null, and price 1 prints as 1.0.
        assertTrue(logs.contains("trackAdShowEvent gromore 102 901 reward csj 12.5"));
        assertTrue(logs.contains("trackAdShowEvent self 8 7 null other 1.0"));
        assertTrue(logs.contains("trackAdShowEvent topon 6 5 banner admob 0.5"));
    }

    @Test
    public void anAppStartedAgainReportsEachImpressionOnceToEachListener() throws Exception {
        consent("a1b2c3d4");
        // The first app is torn down fully; the second start must not leave its listeners
        // registered twice, since exactly one report per listener is expected.
        App.start().controller.pause().stop().destroy();
        App.start();
        // Clears startup logs from both apps so only the impression below is counted.
        ShadowLog.clear();
        ADPluginBase.NotifyImpression(ADN_ID.CSJ, "901", ADN_ID.GROMORE, "102", "Banner", 12.5);
        assertEquals(1, DataRangersCordovaTest.logs(SDK).stream().filter(m -> m.startsWith("trackAdShowEvent")).count());
        assertEquals(List.of("onEventV3 impression {\"ad_type\":\"Banner\"}"), DataRangersCordovaTest.logs("ConvertReportHelper"));
    }

    @Test
    public void withoutConsentEveryActionIsInvalid() throws Exception {
        App app = App.start();
        assertFalse(app.call("GravityEngineCordova", "onAppRoleCreate").known);
        assertFalse(app.call("GravityEngineCordova", "onAppPaySuccess", "ios", new JSONObject()).known);
        assertTrue(DataRangersCordovaTest.logs(SDK).isEmpty());
    }

    @Test
    public void storedAccountWinsAndFailedInitializeIsRetriedFiftyTimes() throws Exception {
        consent("first-id");
        App.start();
        idleUntil(() -> stored() != null);
        consent("second-id");
        ShadowLog.clear();
        App app = App.start();
        ShadowLooper.idleMainLooper();
        // The token and first-id twice are expected even though ANDROID_ID is now second-id,
        // because the stored account is used.
        assertEquals(List.of("initialize kR2vQ8mTzX4nB7wLpD1sYh6cJ9fA3eGu first-id first-id official false"),
                DataRangersCordovaTest.logs(SDK).stream().filter(m -> m.startsWith("initialize")).collect(java.util.stream.Collectors.toList()));

        // Clearing the stored account and emptying the token makes initialisation fail; running
        // the plugin manager's init again restarts the plugins.
        context.getSharedPreferences("gesdk_reported_account_ids", 0).edit().clear().commit();
        app.webView.getPreferences().set("gravityengine_access_token", "");
        ShadowLog.clear();
        app.webView.getPluginManager().init();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // 51 is the first attempt plus fifty retries within 30 s of looper time; the double space
        // is the empty token.
        assertEquals(51, DataRangersCordovaTest.logs(SDK).stream().filter(m -> m.startsWith("initialize  second-id")).count());
        assertEquals(null, stored());
    }
}
